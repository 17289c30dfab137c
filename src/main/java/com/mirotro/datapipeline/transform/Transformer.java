/*
 * Base class for record transforms. A subclass implements transform, and the class holds
 * references to the TransformingReader or TransformingWriter it runs in, which subclasses such as
 * SplitArrayField use to push new records.
 */
package com.mirotro.datapipeline.transform;

import com.mirotro.datapipeline.core.DataEndpoint;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Record;

public abstract class Transformer {

    private TransformingReader reader;
    private TransformingWriter writer;

    /**
     * Prefers the reader when it is set, and otherwise returns the writer, which is null if
     * neither has been set.
     */
    public DataEndpoint geEndpoint() {
        if (this.reader != null) {
            return reader;
        }
        return writer;
    }

    public TransformingReader getReader() {
        return reader;
    }

    /**
     * This is package-private, unlike the public setWriter, so only code in this package can
     * attach a reader.
     */
    void setReader(TransformingReader reader) {
        this.reader = reader;
    }

    public TransformingWriter getWriter() {
        return writer;
    }

    public void setWriter(TransformingWriter writer) {
        this.writer = writer;
    }

    /**
     * By default the exception is returned unchanged, and subclasses can override this.
     */
    public DataException addExceptionProperties(DataException e) {
        return e;
    }

    public abstract boolean transform(Record record) throws Throwable;

}
