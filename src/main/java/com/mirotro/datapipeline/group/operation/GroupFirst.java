/*
 * Keeps, for each group, the value of the first field applied to it and ignores all later ones.
 */
package com.mirotro.datapipeline.group.operation;

import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.group.GroupOperation;
import com.mirotro.datapipeline.group.GroupOperationField;
import com.mirotro.datapipeline.internal.lang.Pointer;

/**
 * GroupFirst returns the first field value passed to it.
 */
public class GroupFirst extends GroupOperation<Object> {

    public GroupFirst(String sourceFieldPath) { super(sourceFieldPath); }
    public GroupFirst(String sourceFieldPath, String targetFieldPath) { super(sourceFieldPath, targetFieldPath); }
    public GroupFirst(String sourceFieldPath, String targetFieldPath, boolean excludeNulls) { super(sourceFieldPath, targetFieldPath, excludeNulls); }


    @Override
    protected GroupOperationField<Object> createField() {
        return new GroupOperationField<Object>(this) {

            // Wrapping the value makes first non-null after the first apply even when that value
            // was null, so a null first value is kept instead of being replaced by a later one.
            private Pointer<Object> first = null;

            @Override
            protected void apply(Record record, Field field) {
                Object value = field.getValue();
                if (first == null) {
                    first = new Pointer<Object>(value);
                }
            }

            @Override
            protected Object getValue() {
                // A null first means apply never ran for this group.
                if (first == null) {
                    return null;
                }
                return first.get();
            }
            
            @Override
            public String toString() {
                return super.toString()
                     + "; first=" + first;
            } 
        };
    }
}
