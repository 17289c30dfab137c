/*
 * Tests RetryingReader, RetryingWriter and RetryingOperation against stubs that fail a set number
 * of times, and checks the delays RetryStrategy computes. Every stub shares the static failures
 * counter: fail() throws an IOException while the counter is positive and decrements it on each
 * call, so setting failures before a run fixes how many calls in a row fail. Because the counter
 * is static, the tests in this class depend on running one at a time.
 */
package com.mirotro.datapipeline.retry;

import static com.mirotro.datapipeline.transform.TransformTest.list;
import static com.mirotro.datapipeline.transform.TransformTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mirotro.datapipeline.Jobs;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;
import com.mirotro.datapipeline.job.Job;
import com.mirotro.datapipeline.memory.MemoryReader;
import com.mirotro.datapipeline.memory.MemoryWriter;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.junit.Test;

public class RetryTest {

    /** Fails its next reads or writes while failures is above zero. */
    private static int failures;

    /**
     * The post-decrement tests the old value, so with failures = 2 the first two calls throw and
     * later calls pass, leaving the counter negative.
     */
    private static void fail() throws IOException {
        if (failures-- > 0) {
            throw new IOException("down");
        }
    }

    private static RecordList in() {
        return list(record("v", 1), record("v", 2), record("v", 3));
    }

    /**
     * Jobs.check turns a failed job into a DataException for the caller; on success the written
     * list is returned as text.
     */
    private static String copy(RetryingReader reader, RetryingWriter writer, RecordList out) {
        Jobs.check(Job.run(reader, writer));
        return Jobs.toString(out);
    }

    @Test
    public void retryingReaderAndWriterRetryThenGiveUp() {
        RecordList out = new RecordList();
        RetryingReader reader = new RetryingReader(new MemoryReader(in()) {
            @Override
            protected Record readImpl() throws Throwable {
                fail();
                return super.readImpl();
            }
        }).setStrategy(RetryStrategy.LINEAR_BACKOFF).setInitialRetryDelay(1).setMaxRetryCount(2);
        // With two failures and two retries allowed, the first read fails twice and succeeds on
        // its third attempt, so all three records arrive and the reader counts both exceptions.
        failures = 2;
        assertEquals("[{v=1}, {v=2}, {v=3}]", copy(reader, new RetryingWriter(new MemoryWriter(out)), out));
        assertEquals(2, reader.getExceptionCount());
        // no retries still reads and writes once
        out = new RecordList();
        assertEquals("[{v=1}, {v=2}, {v=3}]", copy(new RetryingReader(new MemoryReader(in())).setMaxRetryCount(0),
                new RetryingWriter(new MemoryWriter(out)).setMaxRetryCount(0), out));

        out = new RecordList();
        RecordList discarded = new RecordList();
        RetryingWriter writer = new RetryingWriter(new MemoryWriter(out) {
            @Override
            protected void writeImpl(Record record) throws Throwable {
                fail();
                super.writeImpl(record);
            }
        }).setInitialRetryDelay(1).setMaxRetryCount(2).setDiscardWriter(new MemoryWriter(discarded)).setDiscardReasonFieldName("why");
        // Three failures exceed the two retries, so all three attempts at the first record fail
        // and the job stops with the last IOException as its root cause; nothing reaches out.
        failures = 3;
        try {
            copy(new RetryingReader(new MemoryReader(in())), writer, out);
            throw new AssertionError("no exception");
        } catch (DataException e) {
            assertEquals("down", e.getRootCause().getMessage());
            assertTrue(e.toString().contains("RetryingWriter.maxRetryCount: 2"));
        }
        assertEquals(3, writer.getExceptionCount());
        assertEquals(0, out.getRecordCount());
        // every failed attempt sends the record to the discard writer
        assertEquals(3, discarded.getRecordCount());
        // The discard writer stores the reason in the configured field why, and the text includes
        // the exception type and message.
        assertTrue(discarded.get(0).getField("why").getValueAsString().contains("IOException: down"));

        // too many errors in all stops retrying at once
        out = new RecordList();
        reader = new RetryingReader(new MemoryReader(in()) {
            @Override
            protected Record readImpl() throws Throwable {
                fail();
                return super.readImpl();
            }
        }).setInitialRetryDelay(1).setMaxErrorCount(1);
        // setMaxErrorCount(1) caps exceptions over the reader's whole life: the second failure
        // exceeds it, so the job ends with the given message instead of another retry, and both
        // exceptions are counted.
        failures = 2;
        try {
            copy(reader, new RetryingWriter(new MemoryWriter(out)), out);
            throw new AssertionError("no exception");
        } catch (DataException e) {
            assertEquals("too many failures, cannot retry again", e.getMessage());
        }
        assertEquals(2, reader.getExceptionCount());
    }

    @Test
    public void retryingOperationRetriesByStrategy() throws Throwable {
        Callable<String> flaky = new Callable<String>() {
            public String call() throws Exception {
                fail();
                return "done";
            }
        };
        // The exception count carries over between calls: two failures on the first call, then
        // three on the second, which exceed the two retries and rethrow the IOException itself,
        // for a total of 5.
        RetryingOperation<String> operation = new RetryingOperation<String>().setInitialRetryDelay(1).setMaxRetryCount(2);
        failures = 2;
        assertEquals("done", operation.call(flaky));
        assertEquals(2, operation.getExceptionCount());
        failures = 3;
        try {
            operation.call(flaky);
            throw new AssertionError("no exception");
        } catch (IOException e) {
            assertEquals(5, operation.getExceptionCount());
        }

        // With attempt 3 and an initial delay of 100: constant stays at 100, linear gives 400
        // (four times the delay), exponential gives 800 (2^3 times it), and the random variant
        // falls between 0 and 800.
        assertEquals(100, RetryStrategy.CONSTANT_BACKOFF.getRetryDelay(3, 100));
        assertEquals(400, RetryStrategy.LINEAR_BACKOFF.getRetryDelay(3, 100));
        assertEquals(800, RetryStrategy.EXPONENTIAL_BACKOFF.getRetryDelay(3, 100));
        long random = RetryStrategy.EXPONENTIAL_RANDOM_BACKOFF.getRetryDelay(3, 100);
        assertTrue(random >= 0 && random <= 800);
        // At attempt 0, exponential backoff returns the initial delay unchanged.
        assertEquals(100, RetryStrategy.EXPONENTIAL_BACKOFF.getRetryDelay(0, 100));
        try {
            // An initial delay of 0 is rejected with a DataException before any delay is computed.
            RetryStrategy.CONSTANT_BACKOFF.getRetryDelay(1, 0);
            throw new AssertionError("no exception");
        } catch (DataException e) {
            assertEquals("initialDelay is less than 1 millisecond", e.getMessage());
        }
    }

}
