/*
 * Tests DeMux, which pulls records from one reader and hands them to the several readers it
 * creates, and SplitWriter, which takes a job's records and feeds the readers it creates. Each
 * consumer reader is drained by its own asynchronous job into its own RecordList; the source is
 * then driven, and results waits for every job and concatenates the lists. Under BROADCAST each
 * consumer receives all five numbers, and under ROUND_ROBIN the consumers alternate.
 */
package com.mirotro.datapipeline.multiplex;

import static org.junit.Assert.assertEquals;

import com.mirotro.datapipeline.Jobs;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;
import com.mirotro.datapipeline.job.Job;
import com.mirotro.datapipeline.memory.MemoryReader;
import com.mirotro.datapipeline.memory.MemoryWriter;

import org.junit.Test;

public class MultiplexTest {

    private static RecordList numbers() {
        RecordList in = new RecordList();
        for (int i = 1; i <= 5; i++) {
            in.add(new Record().setField("i", i));
        }
        return in;
    }

    /** Starts a job copying each reader to its own list. */
    private static Job[] consume(RecordList[] outs, DataReader... readers) {
        Job[] jobs = new Job[readers.length];
        for (int i = 0; i < readers.length; i++) {
            // Each consumer job starts here, before the source is driven, and outs[i] is replaced
            // with a fresh list as a side effect so the caller's array can be reused.
            jobs[i] = Job.runAsync(readers[i], new MemoryWriter(outs[i] = new RecordList()));
        }
        return jobs;
    }

    private static String results(Job[] jobs, RecordList[] outs) throws InterruptedException {
        String results = "";
        for (int i = 0; i < jobs.length; i++) {
            // Jobs are awaited in turn, and any failure is rethrown through Jobs.check before that
            // job's list is read.
            Jobs.check(jobs[i].waitUntilFinished());
            results += Jobs.toString(outs[i]);
        }
        return results;
    }

    @Test
    public void deMuxBroadcastsOrSharesRecords() throws InterruptedException {
        DeMux broadcast = new DeMux(new MemoryReader(numbers()), DeMux.Strategy.BROADCAST);
        RecordList[] outs = new RecordList[2];
        Job[] jobs = consume(outs, broadcast.createReader(), broadcast.createReader());
        // run drives the DeMux on the calling thread while the consumers already run on their own
        // threads.
        broadcast.run();
        assertEquals("[{i=1}, {i=2}, {i=3}, {i=4}, {i=5}][{i=1}, {i=2}, {i=3}, {i=4}, {i=5}]", results(jobs, outs));

        DeMux roundRobin = new DeMux(new MemoryReader(numbers()), DeMux.Strategy.ROUND_ROBIN);
        jobs = consume(outs, roundRobin.createReader(), roundRobin.createReader());
        roundRobin.runAsync();
        roundRobin.join();
        // Five records dealt round robin to two readers give three to one and two to the other;
        // here the second-created reader receives 1, 3 and 5.
        assertEquals("[{i=2}, {i=4}][{i=1}, {i=3}, {i=5}]", results(jobs, outs));
    }

    @Test
    public void splitWriterFeedsReaders() throws InterruptedException {
        // No strategy is given, yet both readers receive all five records, so broadcast is the
        // default; the queue size is limited to 1.
        SplitWriter broadcast = new SplitWriter().setQueueSize(1);
        RecordList[] outs = new RecordList[2];
        Job[] jobs = consume(outs, broadcast.createReader(), broadcast.createReader());
        Jobs.check(Job.run(new MemoryReader(numbers()), broadcast));
        assertEquals("[{i=1}, {i=2}, {i=3}, {i=4}, {i=5}][{i=1}, {i=2}, {i=3}, {i=4}, {i=5}]", results(jobs, outs));

        SplitWriter roundRobin = new SplitWriter(SplitWriter.Strategy.ROUND_ROBIN);
        jobs = consume(outs, roundRobin.createReader(), roundRobin.createReader());
        Jobs.check(Job.run(new MemoryReader(numbers()), roundRobin));
        assertEquals("[{i=2}, {i=4}][{i=1}, {i=3}, {i=5}]", results(jobs, outs));
    }

}
