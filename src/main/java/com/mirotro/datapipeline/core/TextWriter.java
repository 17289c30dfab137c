package com.mirotro.datapipeline.core;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

/**
 * Base of the writers that write text to a java.io.Writer; close() closes that writer.
 */
public abstract class TextWriter extends DataWriter {

    private final Writer writer;
    private boolean fieldNamesInFirstRow;

    /**
     * Opens the file at once, so getWriter() is ready for subclass field initializers.
     */
    public TextWriter(File file) {
        try {
            this.writer = new BufferedWriter(new FileWriter(file));
        } catch (Throwable e) {
            throw exception(e).set("file", file == null ? null : file.getAbsolutePath());
        }
    }

    public TextWriter(Writer writer) {
        this.writer = writer;
    }

    protected Writer getWriter() {
        return writer;
    }

    public TextWriter setFieldNamesInFirstRow(boolean fieldNamesInFirstRow) {
        this.fieldNamesInFirstRow = fieldNamesInFirstRow;
        return this;
    }

    @Override
    public void close() throws DataException {
        try {
            writer.close();
        } catch (Throwable e) {
            throw exception(e);
        } finally {
            super.close();
        }
    }

    @Override
    protected void writeImpl(Record record) throws Throwable {
        writeRecord(record);
    }

    protected abstract void writeRecord(Record record) throws Throwable;

}
