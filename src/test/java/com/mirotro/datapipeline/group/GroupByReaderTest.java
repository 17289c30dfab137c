/*
 * Exercises GroupByReader, which groups a source's records by key fields and emits one aggregated
 * record per group or per window. The tests cover the aggregate operations, a failure raised by
 * the source, array-valued keys, and windows closed by record count, by a time field or by elapsed
 * time. Expected results are traced by hand from the small inputs.
 */
package com.mirotro.datapipeline.group;

import static com.mirotro.datapipeline.transform.TransformTest.list;
import static com.mirotro.datapipeline.transform.TransformTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mirotro.datapipeline.Jobs;
import com.mirotro.datapipeline.core.ArrayValue;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.ProxyReader;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;
import com.mirotro.datapipeline.filter.FilterExpression;
import com.mirotro.datapipeline.group.operation.GroupCount;
import com.mirotro.datapipeline.job.Job;
import com.mirotro.datapipeline.memory.MemoryReader;
import com.mirotro.datapipeline.memory.MemoryWriter;

import java.util.Date;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.Test;

public class GroupByReaderTest {

    /**
     * Builds count records in the single group k = x, with v from 1 to count and t set v seconds
     * after the epoch.
     */
    public static RecordList numbers(int count) {
        RecordList in = new RecordList();
        for (int i = 1; i <= count; i++) {
            in.add(record("k", "x", "v", i, "t", new Date(i * 1000L)));
        }
        return in;
    }

    @Test
    public void aggregatesPerKey() {
        RecordList in = list(record("k", "A", "v", 1), record("k", "B", "v", 5), record("k", "A", "v", 3),
                record("k", "A", "v", null), record("k", "B", "v", 7));
        // Group A holds v = 1, 3 and null: n counts all 3 records, while sum 4, avg 2, first 1 and
        // last 3 leave the null out; B holds 5 and 7. over2 counts only values passing its filter:
        // 3 in A, 5 and 7 in B.
        GroupByReader reader = new GroupByReader(new MemoryReader(in), 0, "k").count("n").sum("v", "sum").avg("v", "avg")
                .first("v", "first").last("v", "last").max("v", "max").min("v", "min")
                .add(new GroupCount("over2").setFilter(new FilterExpression("v > 2")));
        assertEquals("[{k=A, n=3, sum=4, avg=2.00000, first=1, last=3, max=3, min=1, over2=1},"
                + " {k=B, n=2, sum=12, avg=6.00000, first=5, last=7, max=7, min=5, over2=2}]", Jobs.toString(Jobs.read(reader)));
    }

    /** Throws on the record whose v is 3, once the reader's consumer has had time to wait for it. */
    public static DataReader failingAtThird(RecordList in) {
        return new ProxyReader(new MemoryReader(in)) {
            @Override
            protected Record interceptRecord(Record record) throws Throwable {
                if (record.getField("v").getValueAsLong() == 3) {
                    // The delay comes before the throw; the test below relies on the failure still
                    // reaching the job after it.
                    Thread.sleep(200);
                    throw new IllegalStateException("bad third record");
                }
                return record;
            }
        };
    }

    /**
     * The timeout makes a job that never learns of the source's failure fail the test instead of
     * hanging it.
     */
    @Test(timeout = 10000)
    public void aFailingSourceFailsTheJob() {
        Job job = Job.run(new GroupByReader(failingAtThird(numbers(5)), "k").count("n"), new MemoryWriter(new RecordList()));
        assertTrue(job.isFailed());
        // The source's exception reaches the job wrapped, so getRootCause unwraps it to compare
        // the original message.
        assertEquals("bad third record", ExceptionUtils.getRootCause(job.getException()).getMessage());
    }

    @Test
    public void arrayFieldsGroupUnderEveryCombination() {
        // One record with x in {1, 2} and y in {p, q} yields all four combinations as groups, with
        // x varying fastest.
        RecordList in = list(record("x", new ArrayValue(1, 2), "y", new ArrayValue("p", "q")));
        assertEquals("[{x=1, y=p, n=1}, {x=2, y=p, n=1}, {x=1, y=q, n=1}, {x=2, y=q, n=1}]",
                Jobs.toString(Jobs.read(new GroupByReader(new MemoryReader(in), "x", "y").count("n"))));
    }

    @Test
    public void windowsByRecordCount() {
        GroupByReader tumbling = new GroupByReader(new MemoryReader(numbers(5)), "k").sum("v")
                .setCloseWindowStrategy(CloseWindowStrategy.limitedRecords(2));
        // Windows of 2 records give 1+2 = 3 and 3+4 = 7; the last window, holding only 5, is still
        // emitted when input ends.
        assertEquals("[{k=x, v=3}, {k=x, v=7}, {k=x, v=5}]", Jobs.toString(Jobs.read(tumbling)));
        // a window opens every 2 records and holds 3
        GroupByReader sliding = new GroupByReader(new MemoryReader(numbers(6)), "k").sum("v")
                .setCreateWindowStrategy(CreateWindowStrategy.recordPeriod(2))
                .setCloseWindowStrategy(CloseWindowStrategy.limitedRecords(3));
        // Windows start at records 1, 3 and 5: 1+2+3 = 6, 3+4+5 = 12, and 5+6 = 11 once input runs
        // out.
        assertEquals("[{k=x, v=6}, {k=x, v=12}, {k=x, v=11}]", Jobs.toString(Jobs.read(sliding)));
    }

    @Test
    public void windowsByTime() {
        // windows of 2.5 s by the t field: 1-3, 3-5 (the record reaching the deadline closes after it is added)
        GroupByReader byField = new GroupByReader(new MemoryReader(numbers(6)), "k").sum("v")
                .setCloseWindowStrategy(CloseWindowStrategy.limitedTime("t", 2000));
        // The first window opens at t = 1 s and closes with the record at 3 s, giving 1+2+3 = 6;
        // the next opens at 4 s and closes with the record at 6 s, giving 4+5+6 = 15.
        assertEquals("[{k=x, v=6}, {k=x, v=15}]", Jobs.toString(Jobs.read(byField)));
    }

    @Test
    public void aTimeLimitAndedWithARecordLimitClosesWhileInputIsIdle() {
        // records 1 and 2 at once, then 3 after 1.5 s: the window closes at the next poll, before 3
        DataReader slowThird = new ProxyReader(new MemoryReader(numbers(3))) {
            @Override
            protected Record interceptRecord(Record record) throws Throwable {
                if (record.getField("v").getValueAsLong() == 3) {
                    Thread.sleep(1500);
                }
                return record;
            }
        };
        // Both limits must be met: 2 records and 300 ms. Records 1 and 2 arrive at once, and the
        // 300 ms run out while the read of record 3 is delayed for 1.5 s.
        GroupByReader reader = new GroupByReader(slowThird, "k").sum("v").setCloseWindowStrategy(
                CloseWindowStrategy.and(CloseWindowStrategy.limitedRecords(2), CloseWindowStrategy.limitedTime(300)));
        // 1+2 = 3 for the first window; record 3 then fills a window alone, which input end
        // closes.
        assertEquals("[{k=x, v=3}, {k=x, v=3}]", Jobs.toString(Jobs.read(reader)));
    }

}
