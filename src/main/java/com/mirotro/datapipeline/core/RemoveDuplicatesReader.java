/*
 * Lets a record through interceptRecord only if its key, built from the values of the chosen
 * fields, was not seen before; later matches get null and go to onDuplicate. Keys accumulate in a
 * set for the reader's lifetime. An optional discard writer receives the duplicates and is opened
 * and closed together with this reader.
 */
package com.mirotro.datapipeline.core;

import java.util.HashSet;
import java.util.List;

public class RemoveDuplicatesReader extends ProxyReader {

    private static final int INITIAL_CAPACITY = 8192;

    /**
     * Grows by one key per distinct record and is never cleared here, so memory scales with the
     * number of distinct keys.
     */
    private final HashSet<CompositeValue> seen = new HashSet<CompositeValue>(INITIAL_CAPACITY);
    private final FieldList fields;
    private DataWriter discardWriter;

    public RemoveDuplicatesReader(DataReader reader, FieldList fields) {
        super(reader);
        this.fields = fields;
    }

    public RemoveDuplicatesReader(DataReader reader, String... fieldNames) {
        this(reader, new FieldList(fieldNames));
    }

    public RemoveDuplicatesReader(DataReader reader) {
        // Passes a null FieldList, so the key is whatever record.getValues(null) returns.
        this(reader, (FieldList) null);
    }

    public DataWriter getDiscardWriter() {
        return discardWriter;
    }

    /**
     * Must be called before open, because open is what opens the writer.
     */
    public RemoveDuplicatesReader setDiscardWriter(DataWriter discardWriter) {
        this.assertNotOpened();
        this.discardWriter = discardWriter;
        return this;
    }

    @Override
    public void open() throws DataException {
        super.open();

        if (discardWriter != null) {
            discardWriter.open();
        }
    }

    @Override
    public void close() throws DataException {
        // The discard writer is closed before the source reader.
        if (discardWriter != null) {
            discardWriter.close();
        }
        super.close();
    }

    @Override
    protected Record interceptRecord(Record record) throws Throwable {
        // Duplicate detection relies on CompositeValue's equals and hashCode over these values.
        List values = record.getValues(fields);

        CompositeValue key = new CompositeValue(values);
        if (seen.contains(key)) {
            onDuplicate(record);
            return null;
        }

        seen.add(key);

        onUnique(record);

        return record;
    }

    /**
     * Empty hook, called only for records whose key is new.
     */
    protected void onUnique(Record record) {
    }

    protected void onDuplicate(Record record) {
        if (discardWriter != null) {
            discardWriter.write(record);
        }
    }

    @Override
    public DataException addExceptionProperties(DataException exception) {
        // Reports the number of distinct keys seen, not the number of records read.
        exception.set("RemoveDuplicatesReader.originals", seen.size());
        exception.set("RemoveDuplicatesReader.fields", fields);
        exception.set("RemoveDuplicatesReader.discardWriter", discardWriter);
        return super.addExceptionProperties(exception);
    }

}
