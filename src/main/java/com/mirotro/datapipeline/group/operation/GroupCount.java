/*
 * Counts the records in each group. The operation passes null as its source path, with
 * excludeNulls false, and each accumulator from createField adds one per apply call, whatever the
 * field holds.
 */
package com.mirotro.datapipeline.group.operation;

import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.group.GroupOperation;
import com.mirotro.datapipeline.group.GroupOperationField;

public class GroupCount extends GroupOperation<Long> {

    public GroupCount(String targetFieldPath) { super(null, targetFieldPath, false); }


    @Override
    protected GroupOperationField<Long> createField() {
        return new GroupOperationField<Long>(this) {

            private long count = 0L;


            @Override
            protected void apply(Record record, Field field) {
                count++;
            }

            @Override
            protected Long getValue() {
                // A group that never received apply reports 0, not null.
                return count;
            }

            @Override
            public String toString() {
                return super.toString()
                     + "; count=" + count;
            } 
        };
    }
}
