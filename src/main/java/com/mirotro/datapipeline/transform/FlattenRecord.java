/*
 * Flattens nested records and arrays into top-level fields whose names join the path parts with
 * the separator. transform passes the record as both target and source, so top-level scalars stay
 * where they are. Each array or nested record is expanded into new fields appended to the record,
 * and the original is then removed. flattenFields and flattenArray call each other to reach any
 * depth.
 */
package com.mirotro.datapipeline.transform;

import com.mirotro.datapipeline.core.ArrayValue;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.ValueNode;

/**
 * Flattens the record recursively adding nested fields with specific formatting {@code field_sub-field}.
 */
public class FlattenRecord extends Transformer {

    private String fieldSeparator = "_";

    public String getFieldSeparator() {
        return fieldSeparator;
    }

    public FlattenRecord setFieldSeparator(String fieldSeparator) {
        this.fieldSeparator = fieldSeparator;
        return this;
    }

    @Override
    public boolean transform(Record record) throws Throwable {
        flattenFields(record, "", record);
        return true;
    }

    private void flattenFields(Record target, String prefix, Record source) {
        for (int i = 0; i < source.getFieldCount(); i++) {
            Field field = source.getField(i);
            String name = prefix + field.getName();
            if (field.isArray()) {
                ArrayValue value = field.getValueAsArray();
                flattenArray(target, name, value);
                // Removal shifts the next field into index i, so i-- revisits it; fields appended
                // to the same record are scalars and are left in place when the loop reaches them.
                source.removeField(i);
                i--;
            } else if (field.isRecord()) {
                Record value = field.getValueAsRecord();
                flattenFields(target, name + fieldSeparator, value);
                source.removeField(i);
                i--;
            } else if (target != source){
                target.addField().setName(name).setValue(field.getValueNode());
            }
        }
    }

    private void flattenArray(Record target, String prefix, ArrayValue value) {
        int offset = 0;
        for (int i = 0; i < value.size(); i++) {
            // offset counts the nested elements already removed, so names keep their original
            // index: [[1, 2], 3] under prefix p gives p_0_0, p_0_1 and then p_1.
            String name = prefix + fieldSeparator + (i + offset);
            ValueNode valueNode = value.getValueNode(i);
            if (valueNode.isArray()) {
                flattenArray(target, name, (ArrayValue)valueNode);
                value.removeValue(i);
                i--;
                offset++;
            } else if (valueNode.isRecord()) {
                flattenFields(target, name + fieldSeparator, (Record)valueNode);
                value.removeValue(i);
                i--;
                offset++;
            } else {
                target.addField().setName(name).setValue(valueNode);
            }
        }
    }

    @Override
    public DataException addExceptionProperties(DataException exception) {
        exception.set("FlattenRecord.fieldSeparator", fieldSeparator);
        return super.addExceptionProperties(exception);
    }

    @Override
    public String toString() {
        return "flatten record";
    }

}
