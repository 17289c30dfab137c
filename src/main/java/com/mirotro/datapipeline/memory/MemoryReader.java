/*
 * Serves the records of a RecordList one at a time, in list order, keeping its place in a cursor
 * that only moves forward.
 */
package com.mirotro.datapipeline.memory;

import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;

/**
 * Reads the records of a RecordList in order.
 */
public class MemoryReader extends DataReader {

    private final RecordList recordList;
    private int position;

    public MemoryReader(RecordList recordList) {
        this.recordList = recordList;
    }

    @Override
    protected Record readImpl() throws Throwable {
        // The count is checked on every call, so the first read past the end returns null.
        if (position >= recordList.getRecordCount()) {
            return null;
        }
        return recordList.get(position++);
    }

}
