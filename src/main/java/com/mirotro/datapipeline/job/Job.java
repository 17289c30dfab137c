/*
 * Runs a transfer that reads records from one reader and writes each to one writer. It runs either
 * on the calling thread through run() or on a new thread through runAsync(). run() opens the
 * endpoints and loops until reader.read() returns null, passing each record to the writer and then
 * to the callback, with pause and cancel checks between steps. A job started on a thread that is
 * already running a job becomes that job's child through a thread-local current job, and each job
 * inside run() is listed in a shared static list. Timestamps set during run() drive the status
 * getters, two conditions let other threads wait for start and end, and an optional log writer
 * receives one record per endpoint.
 */
package com.mirotro.datapipeline.job;

import com.mirotro.datapipeline.core.DataEndpoint;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.DataWriter;
import com.mirotro.datapipeline.core.Enterprise;
import com.mirotro.datapipeline.core.Messages;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.internal.lang.Condition;
import com.mirotro.datapipeline.internal.lang.Interval;
import com.mirotro.datapipeline.internal.lang.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class Job implements IJob {
    /**
     * Shares the logger of DataEndpoint, assigned in the static block.
     */
    private static final Logger logger;
    /**
     * Fetched from Enterprise by the first constructor call that finds it null; every job then
     * reports start, pause, resume and finish to this one listener.
     */
    private static JobLifecycleListener lifecycleListener;
    private static long idCounter;
    /**
     * Holds the job running on each thread; run() sets it and restores the previous job on end,
     * which is how a job started inside another job's run becomes its child.
     */
    private static final ThreadLocal<Job> currentJob;
    /**
     * Jobs currently inside run(); every access synchronizes on the list itself.
     */
    private static final List<Job> allJobs;
    /**
     * Set only while this job runs nested inside, or has nested within it, another job's run;
     * cleared when the inner job ends.
     */
    private Job parent;
    private Job child;
    private final UUID uuid;
    private final long id;
    private String name;
    private final DataReader reader;
    private final DataWriter writer;
    private final Date createdOn;
    /**
     * A null date means the event has not happened; the is... getters simply test these for null.
     */
    private Date startedOn;
    private Date cancelledOn;
    private Date pausedOn;
    private Date finishedOn;
    /**
     * Set when run() ends with an error, including a cancel that surfaced as an interruption; null
     * after a clean run.
     */
    private DataException exception;
    private JobCallback<DataReader, DataWriter> callback;
    /**
     * Non-null from the start of run() until the cleanup before the callbacks, so isRunning() is
     * already false when onSuccess or onFailure runs.
     */
    private Thread runThread;
    /**
     * startedCondition turns true once opening succeeds or the run ends; finishedCondition only
     * after the final log record is written and the log writer closed.
     */
    private final Condition startedCondition;
    private final Condition finishedCondition;
    /**
     * Record most recently read; cleared at the end of run().
     */
    private Record lastRecord;
    private DataWriter logWriter;
    private boolean autoCloseLogWriter;
    /**
     * Set by log(); makes the next writeLog(false) in the run loop emit log records.
     */
    private boolean logRequested;

    /**
     * An id is taken and the shared listener fetched before reader and writer are checked, so a
     * call that throws for a null argument still consumes an id. The name defaults to job- plus
     * the id, e.g. job-1 for the first job.
     */
    public Job(final DataReader reader, final DataWriter writer) {
        super();
        this.uuid = UUID.randomUUID();
        this.id = nextId();
        this.name = "job-" + this.id;
        this.createdOn = new Date();
        this.callback = JobCallback.NULL;
        this.startedCondition = new Condition();
        this.finishedCondition = new Condition();
        this.autoCloseLogWriter = true;
        if (Job.lifecycleListener == null) {
            Job.lifecycleListener = Enterprise.getJobLifecycleListener();
        }
        if (reader == null) {
            throw new DataException("reader is null");
        }
        if (writer == null) {
            throw new DataException("writer is null");
        }
        this.reader = reader;
        this.writer = writer;
    }

    public static void addJobLifecycleListener(final JobLifecycleListener listener) {
        Enterprise.addJobLifecycleListener(listener);
    }

    public static void removeJobLifecycleListener(final JobLifecycleListener listener) {
        Enterprise.removeJobLifecycleListener(listener);
    }

    /**
     * Runs on the calling thread and returns after the job has ended; errors from the transfer are
     * stored in getException() rather than thrown.
     */
    public static Job run(final DataReader reader, final DataWriter writer) {
        final Job job = new Job(reader, writer);
        job.run();
        return job;
    }

    public static Job run(final DataReader reader, final DataWriter writer, final JobCallback<DataReader, DataWriter> callback) {
        final Job job = new Job(reader, writer);
        job.setCallback(callback);
        job.run();
        return job;
    }

    /**
     * Starts the job on a new thread and returns at once; use waitUntilStarted or
     * waitUntilFinished to synchronize with it.
     */
    public static Job runAsync(final DataReader reader, final DataWriter writer) {
        final Job job = new Job(reader, writer);
        job.runAsync();
        return job;
    }

    public static Job runAsync(final DataReader reader, final DataWriter writer, final JobCallback<DataReader, DataWriter> callback) {
        final Job job = new Job(reader, writer);
        job.setCallback(callback);
        job.runAsync();
        return job;
    }

    /**
     * Synchronized so concurrent constructors get distinct ids; the counter starts at 0, so the
     * first id is 1.
     */
    private static synchronized long nextId() {
        return ++Job.idCounter;
    }

    /**
     * Null on a thread that is not inside a job's run().
     */
    public static Job getCurrent() {
        return Job.currentJob.get();
    }

    /**
     * Returns a copy, so callers can iterate while other threads start and end jobs.
     */
    public static List<Job> getAll() {
        synchronized (Job.allJobs) {
            return new ArrayList<Job>(Job.allJobs);
        }
    }

    public static int getJobCount() {
        synchronized (Job.allJobs) {
            return Job.allJobs.size();
        }
    }

    @Override
    public Job getParent() {
        return this.parent;
    }

    @Override
    public Job getChild() {
        return this.child;
    }

    public long getId() {
        return this.id;
    }

    @Override
    public UUID getUuid() {
        return this.uuid;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Job setName(final String name) {
        this.name = name;
        return this;
    }

    public DataReader getReader() {
        return this.reader;
    }

    public DataWriter getWriter() {
        return this.writer;
    }

    /**
     * Walks the nested-reader chain from the outer reader inward, inserting each at the front, so
     * the innermost comes first: for A wrapping B wrapping C the list is [C, B, A].
     */
    public List<DataReader> getReaders() {
        final List<DataReader> list = new ArrayList<DataReader>();
        for (DataReader r = this.reader; r != null; r = r.getNestedReader()) {
            list.add(0, r);
        }
        return list;
    }

    /**
     * Unlike getReaders, keeps the outer writer first: for X wrapping Y the list is [X, Y].
     */
    public List<DataWriter> getWriters() {
        final List<DataWriter> list = new ArrayList<DataWriter>();
        for (DataWriter w = this.writer; w != null; w = w.getNestedWriter()) {
            list.add(w);
        }
        return list;
    }

    @Override
    public Date getCreatedOn() {
        return this.createdOn;
    }

    @Override
    public Date getStartedOn() {
        return this.startedOn;
    }

    @Override
    public Date getCancelledOn() {
        return this.cancelledOn;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelledOn != null;
    }

    @Override
    public Date getPausedOn() {
        return this.pausedOn;
    }

    @Override
    public boolean isPaused() {
        return this.pausedOn != null;
    }

    @Override
    public Date getFinishedOn() {
        return this.finishedOn;
    }

    @Override
    public boolean isFinished() {
        return this.finishedOn != null;
    }

    @Override
    public DataException getException() {
        return this.exception;
    }

    @Override
    public boolean isFailed() {
        return this.exception != null;
    }

    @Override
    public Thread getRunThread() {
        return this.runThread;
    }

    @Override
    public boolean isRunning() {
        return this.runThread != null;
    }

    @Override
    public long getRunningTime() {
        // Zero before start, elapsed time so far while running, and the fixed span once finished;
        // e.g. started at 1000 ms and finished at 4500 ms gives 3500. The dates are read once into
        // locals so a concurrent finish cannot change them between the checks.
        final Date started = this.startedOn;
        final Date finished = this.finishedOn;
        if (started == null) {
            return 0L;
        }
        if (finished == null) {
            return System.currentTimeMillis() - started.getTime();
        }
        return finished.getTime() - started.getTime();
    }

    @Override
    public String getRunningTimeAsString() {
        return this.getRunningTimeAsString(false);
    }

    @Override
    public String getRunningTimeAsString(final boolean approximated) {
        // Null when the running time is 0, which covers both a job never started and one whose
        // start and finish fall in the same millisecond.
        final long runningTime = this.getRunningTime();
        if (runningTime == 0L) {
            return null;
        }
        final Interval interval = new Interval(runningTime, 0);
        return interval.toFormattedString(approximated);
    }

    public long getRecordsTransferred() {
        // Count taken from the outer writer only.
        return this.writer.getRecordCount();
    }

    public Record getLastRecord() {
        return this.lastRecord;
    }

    public JobCallback<DataReader, DataWriter> getCallback() {
        return this.callback;
    }

    public boolean hasCallback() {
        return this.callback != JobCallback.NULL;
    }

    public Job setCallback(JobCallback<DataReader, DataWriter> callback) {
        // A null callback is replaced by the NULL sentinel, so run() calls the callback with no
        // null checks and hasCallback() can tell a real one apart.
        if (callback == null) {
            callback = JobCallback.NULL;
        }
        this.callback = callback;
        return this;
    }

    @Override
    public synchronized Job pause() {
        // Only marks the job; the run thread stops at its next checkPaused, so the read or write
        // in progress still completes. A second pause keeps the first date.
        if (this.pausedOn == null) {
            this.pausedOn = new Date();
            Job.logger.debug(this + "::Pause");
        }
        return this;
    }

    @Override
    public synchronized Job resume() {
        if (this.pausedOn != null) {
            // Wakes the run thread waiting in checkPaused; both sides hold this job's lock, so
            // that thread sees pausedOn null when it rechecks its loop.
            this.notify();
            this.pausedOn = null;
            Job.logger.debug(this + "::Resume");
        }
        return this;
    }

    /**
     * Ignored unless the job is running and not yet cancelled or finished. The job is marked
     * first, so it cannot finish unmarked while its child ends, then the cancel is passed on to the
     * child job, and the interrupt last wakes a run thread blocked in checkPaused or in a blocking
     * read.
     */
    @Override
    public synchronized Job cancel() {
        final Thread thread = this.runThread;
        if (thread != null && this.cancelledOn == null && this.finishedOn == null) {
            this.cancelledOn = new Date();
            final Job child = this.child;
            if (child != null) {
                child.cancel();
            }
            thread.interrupt();
            Job.logger.debug(this + "::Cancel");
        }
        return this;
    }

    protected void onStart() {
        Job.lifecycleListener.onStart(this);
    }

    protected void onFinish() {
        Job.lifecycleListener.onFinish(this);
    }

    protected void onPause() {
        Job.lifecycleListener.onPause(this);
    }

    private void notifyResumed() {
        Job.lifecycleListener.onResume(this);
    }

    public Job setLogWriter(final DataWriter logWriter) {
        this.logWriter = logWriter;
        return this;
    }

    public DataWriter getLogWriter() {
        return this.logWriter;
    }

    public boolean isAutoCloseLogWriter() {
        return this.autoCloseLogWriter;
    }

    public Job setAutoCloseLogWriter(final boolean autoCloseLogWriter) {
        this.autoCloseLogWriter = autoCloseLogWriter;
        return this;
    }

    public Job log() {
        // Log records are written after the next transferred record, not now; nothing is written
        // if no log writer is set.
        this.logRequested = true;
        return this;
    }

    private void writeLog(final boolean finished) {
        // With finished false, writes only if log() was requested since the last write; the
        // request flag is cleared even when no log writer is set. Each call writes one record per
        // endpoint, readers first and then writers, each a clone of the shared job fields plus its
        // own endpoint fields; e.g. two readers and one writer give three records with
        // endpoint_index 0, 1 and 2.
        if (!finished && !this.logRequested) {
            return;
        }
        this.logRequested = false;
        final DataWriter logWriter = this.logWriter;
        if (logWriter != null) {
            final Record record = new Record();
            record.setField("date", new Date());
            record.setField("job_uuid", this.uuid.toString());
            record.setField("job_id", this.id);
            record.setField("job_name", this.name);
            record.setField("job_created_on", this.createdOn);
            record.setField("job_started_on", this.startedOn);
            record.setField("job_cancelled_on", this.cancelledOn);
            record.setField("job_finished_on", this.finishedOn);
            record.setField("job_finished", this.isFinished());
            record.setField("job_exception", (this.exception == null) ? null : this.exception.toString());
            record.setField("job_failed", this.isFailed());
            record.setField("job_running_time", this.getRunningTime());
            record.setField("job_running_time_as_string", this.getRunningTimeAsString());
            record.setField("job_records_transferred", this.getRecordsTransferred());
            record.setField("job_records_read", this.reader.getRootReader().getRecordCount());
            record.setField("job_records_written", this.writer.getRootWriter().getRecordCount());
            int endpointIndex = 0;
            final List<DataReader> readers = this.getReaders();
            for (int r = 0; r < readers.size(); ++r) {
                final DataReader dataReader = readers.get(r);
                final Record endpointRecord = record.clone();
                addEndpointFields(endpointRecord, dataReader, true, endpointIndex++);
                logWriter.write(endpointRecord);
            }
            final List<DataWriter> writers = this.getWriters();
            for (int w = 0; w < writers.size(); ++w) {
                final DataWriter dataWriter = writers.get(w);
                final Record endpointRecord = record.clone();
                addEndpointFields(endpointRecord, dataWriter, false, endpointIndex++);
                logWriter.write(endpointRecord);
            }
        }
    }

    private static void addEndpointFields(final Record record, final DataEndpoint endpoint, final boolean isReader, final int index) {
        record.setField("endpoint_index", index);
        record.setField("endpoint_simple_type", endpoint.getClass().getSimpleName());
        record.setField("endpoint_qualified_type", endpoint.getClass().getName());
        record.setField("endpoint_reader", isReader);
        record.setField("endpoint_writer", !isReader);
        record.setField("endpoint_record_count", endpoint.getRecordCount());
        record.setField("endpoint_elapsed_time", endpoint.getElapsedTime());
        record.setField("endpoint_elapsed_time_as_string", endpoint.getElapsedTimeAsString());
        record.setField("endpoint_description", endpoint.getDescription());
    }

    @Override
    public void run() {
        // Run state is set before the job joins the list and listeners hear onStart, so they
        // already see it as running.
        this.runThread = Thread.currentThread();
        this.startedOn = new Date();
        // A job already running on this thread becomes the parent, which lets the parent's cancel
        // reach this job.
        this.parent = Job.currentJob.get();
        if (this.parent != null) {
            this.parent.child = this;
        }
        Job.currentJob.set(this);
        synchronized (Job.allJobs) {
            Job.allJobs.add(this);
        }
        this.onStart();
        Job.logger.debug(this + "::Start");
        // holds the record being transferred; cleared once it has been handed to the callback
        Record record = null;
        this.exception = null;
        try {
            Messages.clearCurrent();
            try {
                // The log writer is passed here along with reader and writer to be opened.
                Util.openAll(this.reader, this.writer, this.logWriter);
                // Signalled once every endpoint has opened, or at the end if opening fails.
                this.startedCondition.setTrue();
                // Pause and cancel are checked both after each read and after each write, so a
                // request stops the loop before the next write or the next read.
                while ((record = this.reader.read()) != null) {
                    this.lastRecord = record;
                    this.checkPaused();
                    this.checkCancelled();
                    this.writer.write(record);
                    this.callback.onProgress(this.reader, this.writer, record);
                    // Cleared after the callback so an error later in the same iteration is not
                    // tied to a record already handled.
                    record = null;
                    this.writeLog(false);
                    this.checkPaused();
                    this.checkCancelled();
                }
            }
            catch (Throwable e) {
                // The exception carries the record in flight, which is null if the error came from
                // reading or from the checks after the write.
                this.exception = DataException.wrap(e).setRecord(record);
                // A cancel that surfaces as an interruption is not rethrown; the wrapped exception
                // still stays set, so a cancelled job also reports isFailed() and reaches
                // onFailure.
                if (this.cancelledOn == null || !this.exception.isCauseInterruptedException()) {
                    throw e;
                }
                Job.logger.debug(this + "::Cancelled");
            }
            finally {
                // Closes writer then reader whether or not the loop failed; the log writer is
                // closed separately at the very end.
                Util.closeAll(this.writer, this.reader);
            }
        }
        catch (Throwable e) {
            // Keeps an exception already recorded by the inner catch; only errors not yet
            // recorded, such as one from closing after a clean loop, are stored here.
            if (this.exception == null) {
                this.exception = DataException.wrap(e);
            }
        }
        finally {
            this.lastRecord = null;
            // Cleared before the callbacks, so isRunning() is false and isFinished() true inside
            // onSuccess and onFailure while waitUntilFinished still blocks. startedCondition is
            // set again so waiters are released even when opening failed.
            this.runThread = null;
            this.finishedOn = new Date();
            this.startedCondition.setTrue();
        }
        try {
            if (this.exception == null) {
                Job.logger.debug("job::Success");
                this.callback.onSuccess(this.reader, this.writer);
            }
            else {
                Job.logger.debug("job::Failure");
                // record is the one in flight when the failure happened, or null.
                this.callback.onFailure(this.reader, this.writer, record, this.exception);
            }
        }
        catch (Throwable t) {
            // An error thrown by a callback escapes run() wrapped, but only after the finally
            // blocks below have run.
            throw DataException.wrap(t);
        }
        finally {
            try {
                this.onFinish();
            }
            finally {
                synchronized (Job.allJobs) {
                    Job.allJobs.remove(this);
                }
                // Restores the thread-local to the parent job, or clears it for a top-level job,
                // and unlinks parent and child.
                if (this.parent == null) {
                    Job.currentJob.remove();
                }
                else {
                    Job.currentJob.set(this.parent);
                    this.parent.child = null;
                    this.parent = null;
                }
                // Waiters wake once the final log record is written and the log writer is closed.
                try {
                    // Writes the final log records regardless of any log() request, after the job
                    // has left the list.
                    this.writeLog(true);
                    if (this.autoCloseLogWriter) {
                        Util.close(this.logWriter);
                    }
                }
                finally {
                    this.finishedCondition.setTrue();
                }
            }
        }
    }

    @Override
    public Job runAsync() {
        // The thread is named after the job; runThread is set only once the thread enters run(),
        // so isRunning() may still be false right after this returns.
        final Thread thread = new Thread(this, this.getName());
        thread.start();
        return this;
    }

    @Override
    public Job waitUntilStarted() throws InterruptedException {
        // Returns once the endpoints are open or the job has ended.
        this.startedCondition.waitForTrue();
        return this;
    }

    @Override
    public Job waitUntilStarted(final long timeout) throws InterruptedException {
        this.startedCondition.waitForTrue(timeout);
        return this;
    }

    @Override
    public Job waitUntilFinished() throws InterruptedException {
        this.finishedCondition.waitForTrue();
        return this;
    }

    @Override
    public Job waitUntilFinished(final long timeout) throws InterruptedException {
        this.finishedCondition.waitForTrue(timeout);
        return this;
    }

    private void checkPaused() throws InterruptedException {
        // Called only from the run thread. Listeners hear onPause once per stop; the loop waits
        // again if woken while still paused, and an interrupt from cancel() ends the wait with
        // InterruptedException.
        if (this.pausedOn != null) {
            Job.logger.debug(this + "::Paused");
            this.onPause();
            synchronized (this) {
                while (this.pausedOn != null) {
                    this.wait();
                }
            }
            Job.logger.debug(this + "::Resumed");
            Job.lifecycleListener.onResume(this);
        }
    }

    private void checkCancelled() throws InterruptedException {
        // Clears the thread's interrupt flag first, so the decision rests on the cancelled dates
        // alone, not on the flag.
        Thread.interrupted();
        if (this.isCancelled()) {
            throw new InterruptedException("job cancelled");
        }
        // The job also stops, marked cancelled, when only its parent is marked cancelled.
        if (this.parent != null && this.parent.isCancelled()) {
            this.cancelledOn = new Date();
            throw new InterruptedException("job cancelled by parent");
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Jobs cannot be meaningfully cloned");
    }

    public String toDebugString() {
        // Multi-line dump of the main fields, for debugging; toString() below is the short form
        // used in log messages.
        final StringBuilder builder = new StringBuilder();
        builder.append("Job [id=");
        builder.append(this.id);
        builder.append(", \nname=");
        builder.append(this.name);
        builder.append(", \nreader=");
        builder.append(this.reader);
        builder.append(", \nwriter=");
        builder.append(this.writer);
        builder.append(", \ncreatedOn=");
        builder.append(this.createdOn);
        builder.append(", \nstartedOn=");
        builder.append(this.startedOn);
        builder.append(", \ncancelledOn=");
        builder.append(this.cancelledOn);
        builder.append(", \nfinishedOn=");
        builder.append(this.finishedOn);
        builder.append(", \nexception=");
        builder.append(this.exception);
        builder.append(", \ncallback=");
        builder.append(this.callback);
        builder.append(", \nrunThread=");
        builder.append(this.runThread);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Job");
        sb.append("[");
        sb.append(this.getId());
        sb.append(",");
        sb.append(this.getName());
        sb.append(",");
        sb.append(this.createdOn);
        // Read once: a nested job's run thread clears it on ending, while cancel() logs.
        final Job parent = this.parent;
        sb.append((parent == null) ? "" : (",parent[" + parent.getId() + "]"));
        sb.append("]");
        return sb.toString();
    }

    static {
        logger = DataEndpoint.log;
        Job.idCounter = 0L;
        currentJob = new ThreadLocal<Job>();
        allJobs = new ArrayList<Job>();
    }
}
