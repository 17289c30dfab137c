/*
 * Tests the field-presence filters and FieldFilter by using each as the condition of a
 * TransformingWriter that numbers only the records the filter allows. Rejected records still reach
 * the output unchanged, so whether a record carries an n field shows whether it passed.
 */
package com.mirotro.datapipeline.filter;

import static com.mirotro.datapipeline.transform.TransformTest.list;
import static com.mirotro.datapipeline.transform.TransformTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mirotro.datapipeline.Jobs;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;
import com.mirotro.datapipeline.job.Job;
import com.mirotro.datapipeline.memory.MemoryReader;
import com.mirotro.datapipeline.memory.MemoryWriter;
import com.mirotro.datapipeline.transform.SetSequenceNumberField;
import com.mirotro.datapipeline.transform.TransformingWriter;

import org.junit.Test;

public class FilterTest {

    /** Numbers the records the filter allows, as a TransformingWriter condition. */
    private static String mark(Filter filter, Record... records) {
        RecordList out = new RecordList();
        // The n values count the allowed records from 1 in order, as the expected strings below
        // show.
        Jobs.check(Job.run(new MemoryReader(list(records)), new TransformingWriter(new MemoryWriter(out))
                .setCondition(filter).add(new SetSequenceNumberField("n", 1, 1))));
        return Jobs.toString(out);
    }

    @Test
    public void filtersChooseRecords() {
        Record ab = record("a", 1, "b", record("c", 2));
        Record a = record("a", 3);
        Record none = record("x", 4);
        // FieldExists needs every listed name, nested path b.c included: only ab has both, and a
        // lacks b.c. Each call gets clones because the writer adds n to the records it lets
        // through, which would otherwise carry into the next assertion.
        assertEquals("[{a=1, b={c=2}, n=1}, {a=3}, {x=4}]", mark(new FieldExists("a", "b.c"), ab.clone(), a.clone(), none.clone()));
        // FieldNotExists needs none of the names: a fails because it holds a, and only the record
        // with x passes.
        assertEquals("[{a=1, b={c=2}}, {a=3}, {x=4, n=1}]", mark(new FieldNotExists("a", "b.c"), ab.clone(), a.clone(), none.clone()));
        try {
            // Constructing the filter with no names fails at once with a DataException.
            new FieldExists();
            throw new AssertionError("no exception");
        } catch (DataException e) {
            assertEquals("no fields names specified", e.getMessage());
        }
    }

    @Test
    public void fieldFilterAppliesItsRulesToOneField() {
        FieldFilterRule over2 = new FieldFilterRule() {
            @Override
            public boolean allow(Field field) {
                return field.getValueAsLong() > 2;
            }
        };
        FieldFilterRule odd = new FieldFilterRule() {
            @Override
            public boolean allow(Field field) {
                return field.getValueAsLong() % 2 == 1;
            }
        };
        // A record passes only if both rules hold: v = 1 is odd but not over 2, v = 4 is even, and
        // the record with w has no v at all, leaving 3 and 5.
        FieldFilter filter = new FieldFilter("v", over2, odd);
        // Adding a rule to a FieldFilter links the rule back to that filter.
        assertSame(filter, over2.getFieldFilter());
        assertEquals("[{v=1}, {v=3, n=1}, {v=4}, {w=5}, {v=5, n=2}]",
                mark(filter, record("v", 1), record("v", 3), record("v", 4), record("w", 5), record("v", 5)));
        // With no rules, a FieldFilter lets through a record that has the field and rejects one
        // without it.
        assertTrue(new FieldFilter("v").allow(record("v", 0)));
        assertFalse(new FieldFilter("v").allow(record("w", 0)));
    }

}
