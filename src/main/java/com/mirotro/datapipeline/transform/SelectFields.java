/*
 * Keeps only the listed fields in each record. It passes the accumulated FieldList and the lenient
 * flag to the record's selectFields. Names can be added through either constructor or the
 * chainable add overloads, and lenient stays false until setLenient is called.
 */
package com.mirotro.datapipeline.transform;

import com.mirotro.datapipeline.core.FieldList;
import com.mirotro.datapipeline.core.Record;

import java.util.Collection;

/**
 * Removes all fields except the fields in the specified list.
 */
public class SelectFields extends Transformer {
    
    private final FieldList fields = new FieldList();
    private boolean lenient;

    public SelectFields(Collection<String> fields) {
        add(fields);
    }

    public SelectFields(String... fields) {
        add(fields);
    }

    public boolean isLenient() {
        return lenient;
    }

    public SelectFields setLenient(boolean lenient) {
        this.lenient = lenient;
        return this;
    }

    public FieldList getFields() {
        // Returns the live list, so adding to it changes which fields later records keep.
        return fields;
    }

    /**
     * A null collection adds nothing; the varargs overload below has no such check.
     */
    public SelectFields add(Collection<String> fieldNames) {
        if (fieldNames != null) {
            for (String fieldName : fieldNames) {
                fields.add(fieldName);
            }
        }
        return this;
    }

    public SelectFields add(String... fieldNames) {
        for (int i = 0; i < fieldNames.length; i++) {
            String fieldName = fieldNames[i];
            fields.add(fieldName);
        }
        return this;
    }

    @Override
    public boolean transform(Record record) throws Throwable {
        record.selectFields(fields, lenient);
        return true;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append("select fields ")
            .append("[")
            .append(fields)
            .append("]")
            ;
        return text.toString();
    }
    
}
