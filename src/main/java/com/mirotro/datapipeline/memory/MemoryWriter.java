/*
 * Collects every record written by appending it to the RecordList given to the constructor, so
 * callers such as the tests can inspect that list afterwards in write order.
 */
package com.mirotro.datapipeline.memory;

import com.mirotro.datapipeline.core.DataWriter;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;

/**
 * Appends each record to a RecordList.
 */
public class MemoryWriter extends DataWriter {

    private final RecordList recordList;

    public MemoryWriter(RecordList recordList) {
        this.recordList = recordList;
    }

    @Override
    protected void writeImpl(Record record) throws Throwable {
        recordList.add(record);
    }

}
