/*
 * Callback that receives one record per call.
 */
package com.mirotro.datapipeline.eventbus;

import com.mirotro.datapipeline.core.Record;

public interface RecordListener {
    
    public void onRecord(Record record);

}
