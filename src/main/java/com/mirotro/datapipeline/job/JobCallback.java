package com.mirotro.datapipeline.job;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.DataWriter;
import com.mirotro.datapipeline.core.Record;

/**
 * Told of a job's progress: after each record written, and once at the end.
 */
public interface JobCallback<R extends DataReader, W extends DataWriter> {

    /**
     * Does nothing.
     */
    JobCallback<DataReader, DataWriter> NULL = new JobCallback<DataReader, DataWriter>() {

        @Override
        public void onProgress(DataReader reader, DataWriter writer, Record record) {
        }

        @Override
        public void onSuccess(DataReader reader, DataWriter writer) {
        }

        @Override
        public void onFailure(DataReader reader, DataWriter writer, Record record, DataException exception) {
        }
    };

    void onProgress(R reader, W writer, Record record);

    void onSuccess(R reader, W writer);

    /**
     * record is the record in flight when the job failed, or null.
     */
    void onFailure(R reader, W writer, Record record, DataException exception);

}
