package com.mirotro.datapipeline.internal.expression;

import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.FieldDeclarations;
import com.mirotro.datapipeline.core.Record;

/**
 * The variables are the fields of the current record, by name; a missing field reads as null.
 * No type is declared (FieldDeclarations holds none), so each value keeps its own class.
 */
public class RecordExpressionContext extends HierarchicalExpressionContext {

    private Record record;

    public RecordExpressionContext() {
    }

    public RecordExpressionContext(FieldDeclarations fields) {
    }

    public RecordExpressionContext setRecord(Record record) {
        this.record = record;
        return this;
    }

    private Field getField(String name) {
        return record == null ? null : record.getField(name);
    }

    @Override
    protected Class<?> getTypeImpl(String name) {
        return null;
    }

    @Override
    protected Object getValueImpl(String name) {
        Field field = getField(name);
        return field == null ? null : field.getValue();
    }

    @Override
    protected boolean containsKeyImpl(String name) {
        return getField(name) != null;
    }

}
