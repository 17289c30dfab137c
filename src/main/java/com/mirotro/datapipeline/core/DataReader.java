package com.mirotro.datapipeline.core;

import java.util.LinkedList;

/**
 * Returns records one at a time from read(), null at the end. Pushed records come back first,
 * oldest first.
 */
public abstract class DataReader extends DataEndpoint {

    private final LinkedList<Record> pushed = new LinkedList<Record>();
    // > 0 while readImpl runs, so a read() called from inside readImpl is counted once, by the outer read()
    private int readDepth;

    public Record read() throws DataException {
        try {
            Record record = pushed.poll();
            if (record == null) {
                long start = System.nanoTime();
                readDepth++;
                try {
                    record = readImpl();
                } finally {
                    readDepth--;
                    if (readDepth == 0) {
                        addElapsedNanos(System.nanoTime() - start);
                    }
                }
            }
            if (record != null && readDepth == 0) {
                incrementRecordCount();
                lastRecord = record;
            }
            return record;
        } catch (Throwable e) {
            throw exception(e);
        }
    }

    protected abstract Record readImpl() throws Throwable;

    public void push(Record record) {
        pushed.add(record);
    }

    /**
     * The number of records that can be read without blocking: here the pushed ones.
     */
    public int available() throws DataException {
        return pushed.size();
    }

    public DataReader getNestedReader() {
        return null;
    }

    public DataReader getRootReader() {
        DataReader reader = this;
        while (reader.getNestedReader() != null) {
            reader = reader.getNestedReader();
        }
        return reader;
    }

}
