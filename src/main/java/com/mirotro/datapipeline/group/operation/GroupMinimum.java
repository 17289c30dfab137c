/*
 * Tracks the smallest value of a source field across the records passed to one holder. Values stay
 * as the field's own Object and are ordered with Util.compare, not converted to BigDecimal as
 * GroupSum does. createField builds the holder, apply updates its min for each record, and
 * getValue reads it out.
 */
package com.mirotro.datapipeline.group.operation;

import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.group.GroupOperation;
import com.mirotro.datapipeline.group.GroupOperationField;
import com.mirotro.datapipeline.internal.lang.Util;

public class GroupMinimum extends GroupOperation<Object> {

    public GroupMinimum(String sourceFieldPath) { super(sourceFieldPath); }
    public GroupMinimum(String sourceFieldPath, String targetFieldPath) { super(sourceFieldPath, targetFieldPath); }
    public GroupMinimum(String sourceFieldPath, String targetFieldPath, boolean excludeNulls) { super(sourceFieldPath, targetFieldPath, excludeNulls); }


    @Override
    protected GroupOperationField<Object> createField() {
        return new GroupOperationField<Object>(this) {

            // Holds the raw field value with no numeric conversion, so its type is whatever the
            // field supplied.
            private Object min = null;

            @Override
            protected void apply(Record record, Field field) {
                Object value = field.getValue();
                // While min is null the incoming value is taken without comparing; a null value
                // leaves it null, so the next value is taken too.
                if (min == null) {
                    min = value;
                } else if (Util.compare(value, min) < 0) {
                    // Only a strictly smaller compare replaces it, so among values that compare
                    // equal the first one seen is kept.
                    min = value;
                }
            }

            @Override
            protected Object getValue() {
                // Null when nothing was applied.
                return min;
            }
            
            @Override
            public String toString() {
                return super.toString()
                     + "; min=" + min;
            } 
        };
    }
}
