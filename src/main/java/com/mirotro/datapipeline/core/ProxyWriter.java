/*
 * Wraps another writer. open and close reach the nested writer before this one's own state
 * changes, and each write passes through interceptRecord before it is forwarded. This writer's
 * count includes records that interceptRecord drops.
 */
package com.mirotro.datapipeline.core;

/**
 * Writes to a nested writer each record that interceptRecord returns; null keeps the record from
 * the nested writer.
 */
public class ProxyWriter extends DataWriter {

    private final DataWriter writer;

    public ProxyWriter(DataWriter writer) {
        this.writer = writer;
    }

    @Override
    public DataWriter getNestedWriter() {
        return writer;
    }

    @Override
    public void open() throws DataException {
        writer.open();
        super.open();
    }

    @Override
    public void close() throws DataException {
        // The finally marks this writer closed even when the nested close throws.
        try {
            writer.close();
        } finally {
            super.close();
        }
    }

    @Override
    protected void writeImpl(Record record) throws Throwable {
        record = interceptRecord(record);
        if (record != null) {
            writer.write(record);
        }
    }

    protected Record interceptRecord(Record record) throws Throwable {
        return record;
    }

}
