/*
 * Checks Job, which copies records from a DataReader to a DataWriter, and AbstractJob, the base
 * for custom work, in both synchronous and asynchronous runs. The tests cover per-record and end
 * callbacks, failures that carry the failing record, and pause, resume and cancel from another
 * thread. They also cover lifecycle listeners, nested jobs linked as parent and child on one
 * thread, cancellation that reaches a nested child, and one log record per endpoint. Helpers
 * supply numbered records, an endless reader, a callback that logs its calls, a counting job and a
 * bounded wait.
 */
package com.mirotro.datapipeline.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.DataWriter;
import com.mirotro.datapipeline.core.LimitReader;
import com.mirotro.datapipeline.core.NullWriter;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;
import com.mirotro.datapipeline.memory.MemoryReader;
import com.mirotro.datapipeline.memory.MemoryWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class JobTest {

    /**
     * Builds count records, each with one field i running from 0 to count - 1.
     */
    static RecordList records(int count) {
        RecordList list = new RecordList();
        for (int i = 0; i < count; i++) {
            list.add(new Record().setField("i", i));
        }
        return list;
    }

    /** Endless source, for jobs that are paused and cancelled. */
    static class EndlessReader extends DataReader {
        @Override
        protected Record readImpl() throws Throwable {
            // Numbers each record by how many have been read so far. It never returns null, so the
            // job has no end of its own.
            return new Record().setField("n", getRecordCount());
        }
    }

    /**
     * Logs each call in order: progress with the record's i, then success or failure, keeping the
     * failing record.
     */
    static class CallbackLog implements JobCallback<DataReader, DataWriter> {
        final List<String> calls = new ArrayList<String>();
        Record failedRecord;

        @Override
        public void onProgress(DataReader reader, DataWriter writer, Record record) {
            // Requires field i, so it suits only records built by records().
            calls.add("progress " + record.getField("i").getValueAsString());
        }

        @Override
        public void onSuccess(DataReader reader, DataWriter writer) {
            calls.add("success");
        }

        @Override
        public void onFailure(DataReader reader, DataWriter writer, Record record, DataException exception) {
            calls.add("failure");
            failedRecord = record;
        }
    }

    @Test
    public void runCopiesEveryRecordAndCallsBack() {
        RecordList in = records(3);
        RecordList out = new RecordList();
        MemoryReader reader = new MemoryReader(in);
        MemoryWriter writer = new MemoryWriter(out);
        CallbackLog callback = new CallbackLog();

        Job job = Job.run(reader, writer, callback);

        assertNull(job.getException());
        assertTrue(job.isFinished());
        assertFalse(job.isRunning());
        assertEquals(3, out.getRecordCount());
        // The writer receives the same record objects, not copies.
        assertSame(in.get(2), out.get(2));
        assertEquals(3, job.getRecordsTransferred());
        assertEquals(3, reader.getRecordCount());
        assertSame(in.get(2), writer.getLastRecord());
        // run closes both endpoints when it is done.
        assertTrue(reader.isClosed() && writer.isClosed());
        assertEquals("[progress 0, progress 1, progress 2, success]", callback.calls.toString());
    }

    @Test(timeout = 10000)
    public void failingWriterGivesTheExceptionWithTheRecord() throws InterruptedException {
        RecordList in = records(3);
        MemoryReader reader = new MemoryReader(in);
        DataWriter writer = new MemoryWriter(new RecordList()) {
            @Override
            protected void writeImpl(Record record) throws Throwable {
                // The count already includes the record being written, so this throws on the
                // second record, in.get(1).
                if (getRecordCount() == 2) {
                    throw new IllegalStateException("disk full");
                }
                super.writeImpl(record);
            }
        };
        CallbackLog callback = new CallbackLog();

        Job job = Job.run(reader, writer, callback);

        assertTrue(job.isFailed());
        // The exception carries the record whose write failed.
        assertSame(in.get(1), job.getException().getRecord());
        assertTrue(job.getException().toString().contains("disk full"));
        // Progress appears for record 0 only, followed by failure in place of success.
        assertEquals("[progress 0, failure]", callback.calls.toString());
        assertSame(in.get(1), callback.failedRecord);
        // Both endpoints are closed after a failure as well.
        assertTrue(reader.isClosed() && writer.isClosed());

        // a failing callback makes run() throw, and the job still ends
        Job failing = new Job(new MemoryReader(records(1)), new MemoryWriter(new RecordList()));
        failing.setCallback(new CallbackLog() {
            @Override
            public void onSuccess(DataReader reader, DataWriter writer) {
                throw new IllegalStateException("callback broke");
            }
        });
        try {
            failing.run();
            throw new AssertionError("run() should throw");
        } catch (DataException e) {
            assertTrue(e.toString().contains("callback broke"));
        }
        assertTrue(failing.isFinished());
        // No job is left current on this thread after run has thrown.
        assertNull(Job.getCurrent());

        // a reader that cannot open still lets waitUntilStarted return
        Job unopened = Job.run(new MemoryReader(records(1)) {
            @Override
            public void open() throws DataException {
                throw new DataException("no source");
            }
        }, new MemoryWriter(new RecordList()));
        // waitUntilStarted returns the job even though the reader never opened, and the failure is
        // already recorded.
        assertTrue(unopened.waitUntilStarted().isFailed());
    }

    @Test
    public void asyncJobPausesResumesAndCancelsTellingLifecycleListeners() throws Exception {
        // Listeners are called from the job's own thread, so the list is synchronized.
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        // The queue lets the test thread wait for each event instead of guessing with sleeps.
        final BlockingQueue<String> signals = new LinkedBlockingQueue<String>();
        MemoryWriter writer = new MemoryWriter(new RecordList()) {
            @Override
            protected void writeImpl(Record record) throws Throwable {
                // keep the list small; only the count matters here
            }
        };
        // Built with new rather than Job.run, so the listener is registered before the job starts.
        final Job job = new Job(new EndlessReader(), writer);
        JobLifecycleListener listener = new JobLifecycleListener() {
            public void onStart(Job j) {
                add(j, "start");
            }

            public void onPause(Job j) {
                add(j, "pause");
            }

            public void onResume(Job j) {
                add(j, "resume");
            }

            public void onFinish(Job j) {
                add(j, "finish");
            }

            private void add(Job j, String event) {
                // Listeners hear about every job, so events of other jobs are ignored.
                if (j == job) {
                    events.add(event);
                    signals.add(event);
                }
            }
        };
        Job.addJobLifecycleListener(listener);
        try {
            // runAsync starts the job on another thread, and the test waits up to 5 s for it to
            // start.
            job.runAsync().waitUntilStarted(5000);
            assertEquals("start", signals.poll(5, TimeUnit.SECONDS));
            assertTrue(job.isRunning());

            job.pause();
            assertEquals("pause", signals.poll(5, TimeUnit.SECONDS));
            // Once the pause event has arrived, the count must stay the same across 50 ms.
            long count = writer.getRecordCount();
            Thread.sleep(50);
            assertEquals(count, writer.getRecordCount());
            assertTrue(job.isPaused());

            job.resume();
            assertEquals("resume", signals.poll(5, TimeUnit.SECONDS));
            // Polls up to 500 × 10 ms = 5 s for the count to grow after resume.
            for (int i = 0; i < 500 && writer.getRecordCount() <= count; i++) {
                Thread.sleep(10);
            }
            assertTrue(writer.getRecordCount() > count);

            job.cancel().waitUntilFinished(5000);
            assertEquals("finish", signals.poll(5, TimeUnit.SECONDS));
            assertTrue(job.isCancelled() && job.isFinished());
            // Cancelling shows in the job's exception, whose cause is an InterruptedException.
            assertTrue(job.getException().isCauseInterruptedException());
            assertEquals("[start, pause, resume, finish]", events.toString());
        } finally {
            // Cancelling again in finally keeps a failed assertion from leaving the endless job
            // running.
            job.cancel();
            Job.removeJobLifecycleListener(listener);
        }
        // A finished job is no longer listed among all jobs.
        assertFalse(Job.getAll().contains(job));
    }

    @Test
    public void nestedJobRunsAsChildOnTheSameThread() {
        final RecordList innerOut = new RecordList();
        final List<Job> seen = new ArrayList<Job>();
        DataWriter writer = new MemoryWriter(new RecordList()) {
            @Override
            protected void writeImpl(Record record) throws Throwable {
                // The job current on this thread during a write is the outer job.
                Job outer = Job.getCurrent();
                Job inner = new Job(new MemoryReader(records(2)), new MemoryWriter(innerOut)) {
                    @Override
                    protected void onStart() {
                        // At start, the inner job's parent is the outer job, and the parent's
                        // child is the inner job itself.
                        seen.add(getParent());
                        seen.add(getParent().getChild());
                        super.onStart();
                    }
                };
                inner.run();
                // After the inner job ends, the outer job is current again and its child link is
                // cleared.
                assertSame(outer, Job.getCurrent());
                assertNull(outer.getChild());
                seen.add(inner);
            }
        };
        Job outer = Job.run(new MemoryReader(records(2)), writer);

        assertNull(outer.getException());
        // Two outer records each start an inner job that copies two records: 2 × 2 = 4.
        assertEquals(4, innerOut.getRecordCount());
        assertSame(outer, seen.get(0));
        assertSame(seen.get(2), seen.get(1));
        // The inner job's parent link is cleared once it has ended.
        assertNull(seen.get(2).getParent());
        assertNull(Job.getCurrent());
    }

    /** Waits until the given job has finished, for two seconds at most. */
    static void awaitEnd(IJob job) {
        try {
            job.waitUntilFinished(2000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void cancellingAParentAlwaysCancelsItsNestedChild() throws Exception {
        // Each child's cancel lets the parent run on until it ends, once before and once after
        // the child is marked: the child must end cancelled on its parent's mark alone, and the
        // parent must already be marked when its child returns.
        final IJob[] outers = new IJob[2];
        // A one-slot array lets the anonymous writer hand the inner job back to the test.
        final Job[] inner = new Job[1];
        Job outer = new Job(new MemoryReader(records(1)), new NullWriter() {
            @Override
            protected void writeImpl(Record record) throws Throwable {
                inner[0] = new Job(new EndlessReader(), new NullWriter()) {
                    @Override
                    public synchronized Job cancel() {
                        // Each awaitEnd gives up after two seconds, so this cancel returns within
                        // about four seconds even if the outer job does not end.
                        awaitEnd(outers[0]);
                        super.cancel();
                        awaitEnd(outers[0]);
                        return this;
                    }
                };
                inner[0].run();
            }
        });
        CallbackLog callback = new CallbackLog();
        outer.setCallback(callback);
        // No limit and no failure point, so it counts until cancelled.
        final CountingJob abstractInner = new CountingJob(Long.MAX_VALUE, -1) {
            @Override
            public synchronized AbstractJob cancel() {
                awaitEnd(outers[1]);
                super.cancel();
                awaitEnd(outers[1]);
                return this;
            }
        };
        final AbstractJob abstractOuter = new AbstractJob() {
            @Override
            protected void runImpl() throws Throwable {
                abstractInner.run();
                // Runs after the child returns, and ends the outer job as cancelled once it is
                // marked.
                handleCancel();
            }
        };
        outers[0] = outer;
        outers[1] = abstractOuter;
        // For each outer job: start it, poll up to 5 s for its nested child to appear, then cancel
        // the outer job and wait for it to finish.
        for (IJob job : outers) {
            job.runAsync();
            for (int i = 0; i < 500 && job.getChild() == null; i++) {
                Thread.sleep(10);
            }
            job.cancel().waitUntilFinished(5000);
        }
        assertTrue(outer.isCancelled() && outer.getException().isCauseInterruptedException());
        // The outer job's last callback is failure, since cancellation ends the job that way.
        assertEquals("failure", callback.calls.get(callback.calls.size() - 1));
        assertTrue(abstractOuter.isCancelled(abstractOuter.getException()));
        assertTrue(inner[0].isCancelled() && inner[0].getException().isCauseInterruptedException());
        // Both nested children end cancelled even though their cancel overrides stalled.
        assertTrue(abstractInner.isCancelled(abstractInner.getException()));
    }

    @Test
    public void logWriterGetsOneRecordPerEndpoint() {
        RecordList log = new RecordList();
        MemoryWriter logWriter = new MemoryWriter(log);
        // The LimitReader passes three records, and the MemoryReader under it has read four, as
        // asserted below.
        Job job = new Job(new LimitReader(new MemoryReader(records(5)), 1L, 3L), new MemoryWriter(new RecordList()));
        job.setLogWriter(logWriter).run();

        assertEquals(3, log.getRecordCount());
        // Endpoint order runs from the innermost reader, through the LimitReader wrapping it, to
        // the writer.
        String[] types = {"MemoryReader", "LimitReader", "MemoryWriter"};
        for (int i = 0; i < 3; i++) {
            Record record = log.get(i);
            assertEquals(String.valueOf(i), record.getField("endpoint_index").getValueAsString());
            assertEquals(types[i], record.getField("endpoint_simple_type").getValueAsString());
            assertEquals("3", record.getField("job_records_transferred").getValueAsString());
            assertEquals(job.getName(), record.getField("job_name").getValueAsString());
        }
        assertEquals("4", log.get(0).getField("endpoint_record_count").getValueAsString());
        assertEquals("true", log.get(1).getField("endpoint_reader").getValueAsString());
        // By default the job closes its log writer when it ends.
        assertTrue(logWriter.isClosed());

        // a job told not to close its log writer leaves it open
        MemoryWriter kept = new MemoryWriter(new RecordList());
        kept.open();
        // AbstractJob takes the same log-writer settings as Job.
        new CountingJob(1, -1).setLogWriter(kept).setAutoCloseLogWriter(false).run();
        assertTrue(kept.isOpen());
    }

    /** Counts up, stopping at its safe points to pause or cancel. */
    static class CountingJob extends AbstractJob {
        /**
         * volatile, so the test thread sees the count that the job thread increments.
         */
        volatile long count;
        final long limit;
        final long failAt;
        final List<String> ends = new ArrayList<String>();
        /**
         * Released at the first pause, so the test knows the job has actually stopped at a pause
         * point.
         */
        final CountDownLatch paused = new CountDownLatch(1);

        CountingJob(long limit, long failAt) {
            this.limit = limit;
            this.failAt = failAt;
        }

        @Override
        protected void runImpl() throws Throwable {
            // Each pass checks for pause and then for cancel before counting, so the job stops
            // only between increments.
            while (count < limit) {
                handlePause();
                handleCancel();
                count++;
                // With failAt 5 the exception comes after the fifth increment. -1 never matches,
                // since count starts at 0 and only rises.
                if (count == failAt) {
                    throw new IllegalStateException("too far");
                }
            }
        }

        @Override
        protected void onPause() {
            paused.countDown();
        }

        @Override
        protected void onSuccess() {
            ends.add("success");
        }

        @Override
        protected void onFailure() {
            ends.add("failure");
        }
    }

    @Test
    public void customJobRunsPausesAndCancels() throws Exception {
        CountingJob done = new CountingJob(10, -1);
        done.run();
        assertEquals(10, done.count);
        assertNull(done.getException());
        assertEquals("[success]", done.ends.toString());

        CountingJob failed = new CountingJob(10, 5);
        failed.run();
        assertTrue(failed.getException().toString().contains("too far"));
        assertEquals("[failure]", failed.ends.toString());

        CountingJob job = new CountingJob(Long.MAX_VALUE, -1);
        job.setName("counter").runAsync().waitUntilStarted(5000);
        job.pause();
        // Waits for onPause itself, not just for the pause request.
        assertTrue(job.paused.await(5, TimeUnit.SECONDS));
        long count = job.count;
        Thread.sleep(20);
        assertEquals(count, job.count);
        job.resume();
        for (int i = 0; i < 500 && job.count == count; i++) {
            Thread.sleep(10);
        }
        assertTrue(job.count > count);
        job.cancel().waitUntilFinished(5000);
        // isCancelled takes the job's exception and tells whether it stands for a cancellation.
        assertTrue(job.isFinished() && job.isCancelled(job.getException()));
        // A finished custom job is no longer listed among all jobs.
        assertFalse(AbstractJob.getAll().contains(job));
    }
}
