/*
 * Exercises the core readers through in-memory sources and sinks: LimitReader's offset and limit
 * windows, RemoveDuplicatesReader's keying and discard writer, AsyncMultiReader's merging, failure
 * and shutdown, and StreamWriter's text output. The two helpers build a RecordList with one
 * single-field record per value, and pull one field back out as strings, so each assertion
 * compares a printed list. Jobs.read and Job.run drive each reader from open to close.
 */
package com.mirotro.datapipeline.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mirotro.datapipeline.Jobs;
import com.mirotro.datapipeline.job.Job;
import com.mirotro.datapipeline.memory.MemoryReader;
import com.mirotro.datapipeline.memory.MemoryWriter;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ReadersTest {

    /**
     * Each value becomes its own single-field record, and a null element still yields a record, so
     * an array of 300 nulls gives 300 records.
     */
    private static RecordList records(String field, Object... values) {
        RecordList list = new RecordList();
        for (Object value : values) {
            list.add(new Record().setField(field, value));
        }
        return list;
    }

    /**
     * Keeps the list's order, so the result shows the order the reader produced.
     */
    private static List<String> values(RecordList list, String field) {
        List<String> values = new ArrayList<String>();
        for (Record record : list) {
            values.add(record.getField(field).getValueAsString());
        }
        return values;
    }

    @Test
    public void limitReaderSkipsOffsetThenStopsAtLimit() {
        RecordList in = records("i", 0, 1, 2, 3, 4, 5);
        // Offset 2 and limit 3 over the values 0 to 5 skip 0 and 1 and keep the next three, giving
        // 2, 3, 4.
        assertEquals("[2, 3, 4]", values(Jobs.read(new LimitReader(new MemoryReader(in), 2L, 3L)), "i").toString());
        // The int constructor sets only the limit, so reading starts at the first record.
        assertEquals("[0, 1]", values(Jobs.read(new LimitReader(new MemoryReader(in), 2)), "i").toString());
        // Offset 4 with no limit runs to the end, giving the last two of six.
        assertEquals("[4, 5]", values(Jobs.read(new LimitReader(new MemoryReader(in)).setOffset(4)), "i").toString());
        // An offset past all six records yields nothing rather than an error; a limit of zero on
        // the next line also yields nothing.
        assertEquals(0, Jobs.read(new LimitReader(new MemoryReader(in), 9L, 1L)).getRecordCount());
        assertEquals(0, Jobs.read(new LimitReader(new MemoryReader(in), 0)).getRecordCount());
        try {
            // With neither offset nor limit set, the failure comes from opening the reader inside
            // Jobs.read.
            Jobs.read(new LimitReader(new MemoryReader(in)));
            throw new AssertionError("open should fail");
        } catch (DataException e) {
            assertTrue(e.getMessage().contains("both offset and limit cannot be null"));
        }
    }

    @Test
    public void removeDuplicatesKeepsFirstPerKeyAndDiscardsTheRest() {
        RecordList in = new RecordList();
        // Keyed on "k", rows one, two and five are the first for a, b and c; rows three and four
        // repeat "a" and go to the discard writer, so its v values are 2 then 1.
        String[][] rows = {{"a", "1"}, {"b", "1"}, {"a", "2"}, {"a", "1"}, {"c", "3"}};
        for (String[] row : rows) {
            in.add(new Record().setField("k", row[0]).setField("v", row[1]));
        }
        RecordList discarded = new RecordList();
        MemoryWriter discardWriter = new MemoryWriter(discarded);
        RecordList byKey = Jobs.read(new RemoveDuplicatesReader(new MemoryReader(in), "k").setDiscardWriter(discardWriter));
        assertEquals("[a, b, c]", values(byKey, "k").toString());
        assertEquals("[2, 1]", values(discarded, "v").toString());
        // Closing the reader also closes its discard writer.
        assertTrue(discardWriter.isClosed());

        // with no fields named, the whole record is the key
        assertEquals("[1, 1, 2, 3]", values(Jobs.read(new RemoveDuplicatesReader(new MemoryReader(in))), "v").toString());
    }

    @Test
    public void asyncMultiReaderMergesAllReaders() {
        AsyncMultiReader reader = new AsyncMultiReader(new MemoryReader(records("s", "a1", "a2", "a3")),
                new MemoryReader(records("s", "b1", "b2")), new MemoryReader(new RecordList()));
        // Readers added after construction join the merge; the empty source adds no records.
        reader.add(new MemoryReader(records("s", "c1")));
        List<String> merged = values(Jobs.read(reader), "s");
        // Source threads interleave records in no fixed order, so sorting makes the comparison
        // stable.
        Collections.sort(merged);
        assertEquals("[a1, a2, a3, b1, b2, c1]", merged.toString());
        assertEquals(6, reader.getRecordCount());

        // a failing source fails the merged stream
        DataReader failing = new DataReader() {
            @Override
            protected Record readImpl() throws Throwable {
                throw new IllegalStateException("source down");
            }
        };
        // Job.run records the failure on the job instead of throwing, and the root cause keeps the
        // source's own message.
        Job job = Job.run(new AsyncMultiReader(new MemoryReader(records("s", "x")), failing), new NullWriter());
        assertEquals("source down", job.getException().getRootCause().getMessage());

        job = Job.run(new AsyncMultiReader(), new NullWriter());
        assertTrue(job.getException().getMessage().contains("no source DataReaders to read"));
    }

    @Test
    public void asyncMultiReaderClosedOverAFullBufferEndsItsThreads() throws InterruptedException {
        // setFailOnException(false) is set before opening, and one read starts the source thread
        // on 300 records.
        AsyncMultiReader reader = new AsyncMultiReader(new MemoryReader(records("i", new Object[300])))
                .setFailOnException(false);
        reader.open();
        reader.read();
        // The pause lets the source thread fill the buffer while nothing more is read, so close()
        // meets a producer that cannot add more.
        Thread.sleep(200);
        reader.close();
        // Each join waits up to two seconds, after which the thread must have ended.
        for (Thread thread : reader.threads) {
            thread.join(2000);
            assertTrue(!thread.isAlive());
        }
    }

    @Test
    public void streamWriterPrintsNumberedRecordsAndCount() {
        StringWriter text = new StringWriter();
        StreamWriter writer = new StreamWriter(text);
        Job.run(new MemoryReader(records("name", "x", "y")), writer);
        String[] lines = text.toString().split("\\r?\\n");
        assertEquals(6, lines.length);
        assertTrue(lines[0].startsWith("-----"));
        assertTrue(lines[1].startsWith("1 - ") && lines[1].contains("x"));
        assertTrue(lines[3].startsWith("2 - ") && lines[3].contains("y"));
        assertEquals("2 records", lines[5]);

        text = new StringWriter();
        Job.run(new MemoryReader(records("name", "z")), new StreamWriter(text).setFormat(StreamWriter.Format.JSON));
        // In JSON format a record's numbered line holds the same text Record.toJson produces.
        assertTrue(text.toString().contains("1 - " + new Record().setField("name", "z").toJson()));
    }
}
