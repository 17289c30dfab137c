package com.mirotro.datapipeline.core;

/**
 * Reads from a nested reader, passing each record through interceptRecord; a null from
 * interceptRecord drops that record and reading goes on.
 */
public class ProxyReader extends DataReader {

    private final DataReader reader;

    public ProxyReader(DataReader reader) {
        this.reader = reader;
    }

    @Override
    public DataReader getNestedReader() {
        return reader;
    }

    @Override
    public void open() throws DataException {
        reader.open();
        super.open();
    }

    @Override
    public void close() throws DataException {
        try {
            reader.close();
        } finally {
            super.close();
        }
    }

    @Override
    protected Record readImpl() throws Throwable {
        Record record;
        do {
            record = reader.read();
            if (record == null) {
                return null;
            }
            record = interceptRecord(record);
        } while (record == null);
        return record;
    }

    protected Record interceptRecord(Record record) throws Throwable {
        return record;
    }

}
