/*
 * Checks that MeteredReader and MeteredWriter count records and that the reader's meter measures
 * elapsed time. A ProxyReader that sleeps 20 ms per record sits under the metered reader so the
 * time is measurable, and a MemoryWriter under the metered writer collects the output.
 */
package com.mirotro.datapipeline.meter;

import static com.mirotro.datapipeline.transform.TransformTest.list;
import static com.mirotro.datapipeline.transform.TransformTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mirotro.datapipeline.Jobs;
import com.mirotro.datapipeline.core.ProxyReader;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;
import com.mirotro.datapipeline.job.Job;
import com.mirotro.datapipeline.memory.MemoryReader;
import com.mirotro.datapipeline.memory.MemoryWriter;

import org.junit.Test;

public class MeteredTest {

    @Test
    public void meteredReaderAndWriterCountAndTime() throws InterruptedException {
        RecordList in = list(record("v", 1), record("v", 2), record("v", 3));
        // The sleep happens in interceptRecord, so each of the three reads takes at least 20 ms
        // and the reader's meter cannot report zero.
        MeteredReader reader = new MeteredReader(new ProxyReader(new MemoryReader(in)) {
            @Override
            protected Record interceptRecord(Record record) throws Throwable {
                Thread.sleep(20);
                return record;
            }
        });
        RecordList out = new RecordList();
        MeteredWriter writer = new MeteredWriter(new MemoryWriter(out));
        Jobs.check(Job.run(reader, writer));
        assertEquals(3, reader.getMeter().getRecordCount());
        assertEquals(3, writer.getMeter().getRecordCount());
        assertEquals(3, out.getRecordCount());
        // timed from the first record (two more slow reads follow) to the close
        long elapsed = reader.getMeter().getElapsedTime();
        assertTrue(elapsed + " ms", elapsed > 0);
        // Waiting another 20 ms after the job has finished must not change the reading, so the
        // meter stops its clock at close rather than measuring up to the moment it is queried.
        Thread.sleep(20);
        assertEquals(elapsed, reader.getMeter().getElapsedTime());
    }

}
