/*
 * Sums a numeric source field per group: each accumulator from createField starts at zero and adds
 * each non-null field value converted to BigDecimal.
 */
package com.mirotro.datapipeline.group.operation;

import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.group.GroupOperation;
import com.mirotro.datapipeline.group.GroupOperationField;

import java.math.BigDecimal;

public class GroupSum extends GroupOperation<BigDecimal> {

    public GroupSum(String sourceFieldPath) { super(sourceFieldPath); }
    public GroupSum(String sourceFieldPath, String targetFieldPath) { super(sourceFieldPath, targetFieldPath); }
    public GroupSum(String sourceFieldPath, String targetFieldPath, boolean excludeNulls) { super(sourceFieldPath, targetFieldPath, excludeNulls); }


    @Override
    protected GroupOperationField<BigDecimal> createField() {
        return new GroupOperationField<BigDecimal>(this) {

            private BigDecimal sum = BigDecimal.valueOf(0);


            @Override
            protected void apply(Record record, Field field) {
                // Nulls are skipped, so 4, null, 8 sums to 12.
                if (field.isNotNull()) {
                    sum = sum.add(field.getValueAsBigDecimal());
                }
            }

            @Override
            protected BigDecimal getValue() {
                // A group whose values were all null, or that received none, yields 0 rather than
                // null, unlike GroupAverage.
                return sum;
            }
            

            @Override
            public String toString() {
                return super.toString()
                     + "; sum=" + sum;
            } 
        };
    }
}
