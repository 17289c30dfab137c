/*
 * Keeps, for each group, the value of the field applied most recently, overwriting it on every
 * apply call.
 */
package com.mirotro.datapipeline.group.operation;

import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.group.GroupOperation;
import com.mirotro.datapipeline.group.GroupOperationField;

/**
 * GroupLast returns the last field value passed to it.
 */
public class GroupLast extends GroupOperation<Object> {

    public GroupLast(String sourceFieldPath) { super(sourceFieldPath); }
    public GroupLast(String sourceFieldPath, String targetFieldPath) { super(sourceFieldPath, targetFieldPath); }
    public GroupLast(String sourceFieldPath, String targetFieldPath, boolean excludeNulls) { super(sourceFieldPath, targetFieldPath, excludeNulls); }


    @Override
    protected GroupOperationField<Object> createField() {
        return new GroupOperationField<Object>(this) {

            private Object last = null;

            @Override
            protected void apply(Record record, Field field) {
                // Nulls overwrite as well: the values 3, 7, null leave null, whereas GroupSum and
                // GroupAverage skip nulls.
                last = field.getValue();
            }

            @Override
            protected Object getValue() {
                // Null both when nothing was applied and when the last value was null, and the two
                // cases cannot be told apart here, unlike in GroupFirst.
                return last;
            }
            
            @Override
            public String toString() {
                return super.toString()
                     + "; last=" + last;
            } 
        };
    }
}
