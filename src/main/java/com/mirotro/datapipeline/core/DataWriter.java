package com.mirotro.datapipeline.core;

/**
 * Takes records one at a time through write(). The record is counted before writeImpl runs, so
 * writeImpl sees its number as getRecordCount().
 */
public abstract class DataWriter extends DataEndpoint {

    public void write(Record record) throws DataException {
        long start = System.nanoTime();
        try {
            incrementRecordCount();
            lastRecord = record;
            writeImpl(record);
        } catch (Throwable e) {
            throw exception(e);
        } finally {
            addElapsedNanos(System.nanoTime() - start);
        }
    }

    protected abstract void writeImpl(Record record) throws Throwable;

    public DataWriter getNestedWriter() {
        return null;
    }

    public DataWriter getRootWriter() {
        DataWriter writer = this;
        while (writer.getNestedWriter() != null) {
            writer = writer.getNestedWriter();
        }
        return writer;
    }

}
