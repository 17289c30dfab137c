/*
 * A reader whose readImpl returns null on every call.
 */
package com.mirotro.datapipeline.core;

final class NullDataReader extends DataReader {

    public NullDataReader() {
    }

    @Override
    protected final Record readImpl() throws Throwable {
        return null;
    }

}
