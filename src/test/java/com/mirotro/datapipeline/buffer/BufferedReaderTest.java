/*
 * Tests BufferedReader, which collects records into buffers keyed by the named fields and emits
 * each buffer's records together when its strategy closes it. The cases close buffers by record
 * count, by a time field, and by the clock while no record arrives. They also cover array values
 * spread over key combinations, a failing source, and close releasing a source thread that is
 * waiting.
 */
package com.mirotro.datapipeline.buffer;

import static com.mirotro.datapipeline.transform.TransformTest.list;
import static com.mirotro.datapipeline.transform.TransformTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirotro.datapipeline.Jobs;
import com.mirotro.datapipeline.core.ArrayValue;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.ProxyReader;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;
import com.mirotro.datapipeline.group.GroupByReaderTest;
import com.mirotro.datapipeline.job.Job;
import com.mirotro.datapipeline.memory.MemoryReader;
import com.mirotro.datapipeline.memory.MemoryWriter;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.Test;

public class BufferedReaderTest {

    @Test
    public void buffersByRecordCount() {
        RecordList in = list(record("k", "A", "v", 1), record("k", "B", "v", 2), record("k", "A", "v", 3),
                record("k", "A", "v", 4), record("k", "B", "v", 5));
        BufferedReader reader = new BufferedReader(new MemoryReader(in), 10, "k").setBufferStrategy(BufferStrategy.limitedRecords(2));
        // With at most 2 records per buffer, A takes v1, B takes v2, and A takes v3 and closes as
        // {1, 3}. A then reopens with v4, and B takes v5 and closes as {2, 5}. The end of input
        // flushes A's {4}, so three buffers close in all.
        assertEquals("[{k=A, v=1}, {k=A, v=3}, {k=B, v=2}, {k=B, v=5}, {k=A, v=4}]", Jobs.toString(Jobs.read(reader)));
        assertEquals(3, reader.getBuffersClosed());
        assertEquals(5, reader.getRecordCount());
    }

    @Test
    public void arrayFieldsBufferUnderEveryCombination() {
        RecordList in = list(record("x", new ArrayValue(1, 2), "y", new ArrayValue("p", "q")));
        BufferedReader reader = new BufferedReader(new MemoryReader(in), 10, "x", "y");
        Jobs.read(reader);
        // The record holds x in {1, 2} and y in {p, q}, so it falls under 2 × 2 = 4 keys, each
        // closed as its own buffer.
        assertEquals(4, reader.getBuffersClosed());
    }

    @Test(timeout = 10000)
    public void aFailingSourceFailsTheJob() {
        // The helper's source fails on its third read while earlier records sit in an open buffer;
        // the failure must reach the job as its root cause, and the timeout catches a hang
        // instead.
        BufferedReader reader = new BufferedReader(GroupByReaderTest.failingAtThird(GroupByReaderTest.numbers(5)), 10, "k")
                .setBufferStrategy(BufferStrategy.limitedRecords(10));
        Job job = Job.run(reader, new MemoryWriter(new RecordList()));
        assertTrue(job.isFailed());
        assertEquals("bad third record", ExceptionUtils.getRootCause(job.getException()).getMessage());
    }

    @Test
    public void buffersByTime() {
        RecordList in = new RecordList();
        for (int i = 1; i <= 5; i++) {
            in.add(record("k", "A", "v", i, "t", new Date(i * 1000L)));
        }
        // by the t field: the record reaching 2 s after the first closes the buffer
        BufferedReader byField = new BufferedReader(new MemoryReader(in), 10, "k")
                .setBufferStrategy(BufferStrategy.limitedTime("t", 2000));
        Jobs.read(byField);
        assertEquals(2, byField.getBuffersClosed());

        // by the clock: a pause of 800 ms after the second record closes the buffer while no record comes
        DataReader slow = new ProxyReader(new MemoryReader(in)) {
            @Override
            protected Record interceptRecord(Record record) throws Throwable {
                if (record.getField("v").getValueAsLong() == 3) {
                    // 800 ms is four times the 200 ms idle limit, so the clock fires during the
                    // pause without depending on timing close to the limit.
                    Thread.sleep(800);
                }
                return record;
            }
        };
        BufferedReader byClock = new BufferedReader(slow, 10, "k").setBufferStrategy(BufferStrategy.limitedTimeFromLastUpdate(200));
        assertEquals(5, Jobs.read(byClock).getRecordCount());
        // All five records still come out, in two buffers: one closed by the clock during the
        // pause and one later.
        assertEquals(2, byClock.getBuffersClosed());
    }

    @Test(timeout = 3000)
    public void countAndClockCloseABufferWhileNoRecordComes() throws Exception {
        // the third record comes only once the first is out, so the clock must close the buffer
        final CountDownLatch firstOut = new CountDownLatch(1);
        DataReader stalled = new ProxyReader(new MemoryReader(GroupByReaderTest.numbers(3))) {
            @Override
            protected Record interceptRecord(Record record) throws Throwable {
                if (record.getField("v").getValueAsLong() == 3) {
                    // Bounded at 5 s so the source thread cannot wait forever if the first read
                    // never returns.
                    firstOut.await(5, TimeUnit.SECONDS);
                }
                return record;
            }
        };
        BufferedReader reader = new BufferedReader(stalled, 10, "k").setBufferStrategy(
                BufferStrategy.and(BufferStrategy.limitedRecords(2), BufferStrategy.limitedTimeFromOpen(300)));
        reader.open();
        assertEquals(1, reader.read().getField("v").getValueAsLong());
        firstOut.countDown();
        reader.close();
    }

    @Test(timeout = 5000)
    public void closeFreesAWorkerWaitingOnAFullQueue() throws Exception {
        final Thread[] worker = new Thread[1];
        DataReader source = new ProxyReader(new MemoryReader(GroupByReaderTest.numbers(5))) {
            @Override
            protected Record interceptRecord(Record record) throws Throwable {
                worker[0] = Thread.currentThread();
                return record;
            }
        };
        BufferedReader reader = new BufferedReader(source, 1, "k");
        reader.open();
        // Polls in 10 ms steps; the 5 s test timeout bounds this loop if the worker never blocks.
        while (worker[0] == null || worker[0].getState() != Thread.State.WAITING) {
            Thread.sleep(10); // until the worker waits to put its second record
        }
        reader.close();
        worker[0].join(2000);
        // close must wake the waiting worker so that it ends within 2 s; a thread still alive
        // means it was left waiting.
        assertFalse(worker[0].isAlive());
    }

}
