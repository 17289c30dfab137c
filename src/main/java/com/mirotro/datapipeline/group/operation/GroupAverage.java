/*
 * Computes a per-group average of a numeric source field. createField gives each group its own
 * accumulator, which keeps a BigDecimal sum and a count of non-null values; apply feeds it one
 * field at a time, and getValue divides the sum by the count. The accumulator reads scale and
 * roundingMode from the enclosing operation only when getValue runs, so changing them after fields
 * exist also changes those fields' results.
 */
package com.mirotro.datapipeline.group.operation;

import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.group.GroupOperation;
import com.mirotro.datapipeline.group.GroupOperationField;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Averages a numeric field per group, keeping a running BigDecimal sum and a count of the non-null
 * values seen.
 */
public class GroupAverage extends GroupOperation<BigDecimal> {

    /**
     * Number of decimal places in the quotient: with the default 5 and HALF_UP, a sum of 10 over 3
     * values gives 3.33333.
     */
    private int scale = 5;
    private RoundingMode roundingMode = RoundingMode.HALF_UP;


    public GroupAverage(String sourceFieldPath) { super(sourceFieldPath); }
    public GroupAverage(String sourceFieldPath, String targetFieldPath) { super(sourceFieldPath, targetFieldPath); }
    public GroupAverage(String sourceFieldPath, String targetFieldPath, boolean excludeNulls) { super(sourceFieldPath, targetFieldPath, excludeNulls); }


    public int getScale() {
        return scale;
    }
    /**
     * Returns this so setters can be chained, as in new
     * GroupAverage(path).setScale(2).setRoundingMode(RoundingMode.DOWN).
     */
    public GroupAverage setScale(int scale) {
        this.scale = scale;
        return this;
    }


    public RoundingMode getRoundingMode() {
        return roundingMode;
    }
    public GroupAverage setRoundingMode(RoundingMode roundingMode) {
        this.roundingMode = roundingMode;
        return this;
    }
    

    @Override
    protected GroupOperationField<BigDecimal> createField() {
        return new GroupOperationField<BigDecimal>(this) {

            private BigDecimal sum = BigDecimal.valueOf(0);
            private long count = 0L;


            @Override
            protected void apply(Record record, Field field) {
                // A null is neither added nor counted, so it leaves the average unchanged: 4, null,
                // 8 gives 12 / 2 = 6.00000.
                if (field.isNotNull()) {
                    sum = sum.add(field.getValueAsBigDecimal());
                    count++;
                }
            }

            @Override
            protected BigDecimal getValue() {
                // A group that received no non-null values yields null instead of dividing by
                // zero, which BigDecimal.divide would reject with an ArithmeticException.
                if (count == 0) {
                    return null;
                }
                // The scale fixes the digits of the result whatever the inputs' own scales are: a
                // sum of 7.5 over 2 gives 3.75000.
                return sum.divide(BigDecimal.valueOf(count), scale, roundingMode);
            }
            

            @Override
            public String toString() {
                return super.toString()
                     + "; sum=" + sum
                     + "; count=" + count;
            } 
        };
    }

    
    @Override
    public String toString() {
        return super.toString()
             + "; scale=" + scale
             + "; roundingMode=" + roundingMode;
    }
}
