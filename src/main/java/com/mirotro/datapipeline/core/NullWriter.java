package com.mirotro.datapipeline.core;

/**
 * Discards every record; the count is still kept.
 */
public class NullWriter extends DataWriter {

    @Override
    protected void writeImpl(Record record) throws Throwable {
    }

}
