/*
 * Checks that ThrottledReader and ThrottledWriter pace records by their rate, by timing a
 * 20-record copy at two rates and comparing the elapsed wall-clock times. Only the ratio is
 * asserted, not absolute times, so the test still passes on a slow machine.
 */
package com.mirotro.datapipeline.throttle;

import static org.junit.Assert.assertTrue;

import com.mirotro.datapipeline.Jobs;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;
import com.mirotro.datapipeline.job.Job;
import com.mirotro.datapipeline.memory.MemoryReader;
import com.mirotro.datapipeline.memory.MemoryWriter;

import org.junit.Test;

public class ThrottledTest {

    private static long nanos(int readerRate, int writerRate) {
        RecordList in = new RecordList();
        for (int i = 0; i < 20; i++) {
            in.add(new Record().setField("i", i));
        }
        RecordList out = new RecordList();
        long start = System.nanoTime();
        // A rate of 0 means no throttle on that side, so each measurement throttles just one end
        // of the copy.
        Jobs.check(Job.run(readerRate > 0 ? new ThrottledReader(new MemoryReader(in), readerRate) : new MemoryReader(in),
                writerRate > 0 ? new ThrottledWriter(new MemoryWriter(out), writerRate) : new MemoryWriter(out)));
        return System.nanoTime() - start;
    }

    @Test
    public void throttlesHoldToTheRate() {
        nanos(0, 0); // loads the classes first
        // half the rate takes twice the time
        double readers = (double) nanos(100, 0) / nanos(200, 0);
        assertTrue("reader ratio " + readers, readers > 1.6 && readers < 2.4);
        double writers = (double) nanos(0, 100) / nanos(0, 200);
        assertTrue("writer ratio " + writers, writers > 1.6 && writers < 2.4);
    }

}
