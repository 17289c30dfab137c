/*
 * Builds an in-memory index from every record a DataReader yields, grouping records by their
 * values in the parameter fields, and answers lookups from that index alone. All reading happens
 * once, in the constructor, and afterwards the reader is closed and dropped.
 */
package com.mirotro.datapipeline.transform.lookup;

import com.mirotro.datapipeline.core.CompositeValue;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.FieldList;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;
import com.mirotro.datapipeline.internal.lang.Util;

import java.util.HashMap;
import java.util.List;

public class DataReaderLookup extends Lookup {

    private DataReader reader;
    /**
     * Each key maps to the records that share it, in read order; records with equal key values are
     * appended, not replaced.
     */
    private final HashMap<CompositeValue, RecordList> index;
    
    private final FieldList parameterFields;
    private final FieldList resultFields;

    public DataReaderLookup(DataReader reader, FieldList parameterFields) {
        this(reader, parameterFields, null);
    }
    
    public DataReaderLookup(DataReader reader, FieldList parameterFields, FieldList resultFields) {
        this.index = new HashMap<CompositeValue, RecordList>();
        this.reader = reader;
        this.parameterFields = parameterFields;
        this.resultFields = resultFields;
        load();
    }
    
    private void load() {
        Util.open(reader);
        try {
            Record record;
            while ((record = reader.read()) != null) {
                List<?> values = record.getValues(parameterFields);
                if (resultFields != null) {
                    // Projection happens on a clone after the key values were taken from the full
                    // record, so the parameter fields need not be among the result fields.
                    record = record.clone().selectFields(resultFields);
                }
                addRecord(values.toArray(), record);
            }
        } finally {
            Util.close(reader);
            // After loading, toString reports the reader as null.
            reader = null;
        }
    }
    
    private void addRecord(Object[] values, Record record) {
        CompositeValue key = new CompositeValue(values);
        RecordList records = index.get(key);
        if (records == null) {
            records = new RecordList();
            index.put(key, records);
        }
        records.add(record);
    }

    @Override
    public RecordList get(Object... values) {
        // Returns null for a key that no record produced.
        return index.get(new CompositeValue(values));
    }
    
    @Override
    public String toString() {
        return "DataReaderLookup [reader=" + reader + ", entries=" + index.size() + " records, parameterFields=" + parameterFields + ", resultFields=" + resultFields + "]";
    }

}
