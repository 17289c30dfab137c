/*
 * Base class for runnable jobs that track their lifecycle in timestamps and let other threads
 * pause, resume, cancel and wait on them. run() binds the job to the current thread, links it
 * under any job already running on that thread as its parent, registers it in a shared list, calls
 * the subclass's runImpl(), then records success or failure, unlinks it and signals waiters.
 * pause() only sets a mark and cancel() only marks and interrupts; the running job acts on these
 * where runImpl() calls handlePause() and handleCancel(). Jobs nested on one thread form a
 * parent-child chain that cancel() walks downward.
 */
package com.mirotro.datapipeline.job;

import com.mirotro.datapipeline.core.DataEndpoint;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.DataWriter;
import com.mirotro.datapipeline.internal.lang.Condition;
import com.mirotro.datapipeline.internal.lang.Interval;
import com.mirotro.datapipeline.internal.lang.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public abstract class AbstractJob implements IJob {

    private static final Logger logger = DataEndpoint.log;
    /**
     * Holds the innermost job running on each thread; run() takes the previous value as its parent
     * and puts it back on exit, so nested run() calls on one thread behave like a stack.
     */
    protected static final ThreadLocal<AbstractJob> threadLocal = new ThreadLocal<AbstractJob>();
    /**
     * Registry of jobs currently inside run(); every access locks the list itself, and getAll()
     * hands out a copy so callers can iterate without holding the lock.
     */
    protected static final List<AbstractJob> jobs = new ArrayList<AbstractJob>();

    /**
     * Set only while run() is active: parent is the job that was current on this thread at start,
     * child is the nested job running beneath this one.
     */
    private AbstractJob parent;
    private AbstractJob child;

    private final UUID uuid = UUID.randomUUID(); // the id of the job
    private String name = "job-" + uuid; // the name of the job
    private final Date createdOn = new Date(); // the job creation time
    private Date startedOn; // the job started on date
    private Date cancelledOn; // the job cancelled on date
    private Date pausedOn; // the job paused on date
    private Date finishedOn; // the job finished on date
    private DataException exception; // the exception occured during the job
                                      // running
    private JobCallback<DataReader, DataWriter> callback = JobCallback.NULL;
    private Thread runThread; // the job thread

    /**
     * startedCondition turns true just before runImpl(), after the job is registered;
     * finishedCondition turns true as the very last step of run().
     */
    private final Condition startedCondition = new Condition();
    private final Condition finishedCondition = new Condition();
    
    private DataWriter logWriter; // the log writer
    private boolean autoCloseLogWriter = true; // close log wirter after job
                                               // finish or not
    private boolean logRequested; // whether log() has been called

    public static AbstractJob getCurrent() {
        return threadLocal.get();
    }

    public static List<AbstractJob> getAll() {
        synchronized (jobs) {
            return new ArrayList<AbstractJob>(jobs);
        }
    }

    @Override
    public AbstractJob getParent() {
        return parent;
    }

    @Override
    public AbstractJob getChild() {
        return child;
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public AbstractJob setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public Date getCreatedOn() {
        return createdOn;
    }

    @Override
    public Date getStartedOn() {
        return startedOn;
    }

    @Override
    public Date getCancelledOn() {
        return cancelledOn;
    }

    @Override
    public boolean isCancelled() {
        return cancelledOn != null;
    }

    /**
     * Separates a cancellation from an ordinary failure: true only when cancel() or handleCancel()
     * has marked the job and the wrapped exception reports an InterruptedException as its cause.
     */
    public boolean isCancelled(Throwable exception) {
        return cancelledOn != null && exception != null && DataException.wrap(exception).isCauseInterruptedException();
    }

    @Override
    public Date getPausedOn() {
        return pausedOn;
    }

    @Override
    public boolean isPaused() {
        return pausedOn != null;
    }

    @Override
    public Date getFinishedOn() {
        return finishedOn;
    }

    @Override
    public boolean isFinished() {
        return finishedOn != null;
    }

    @Override
    public DataException getException() {
        return exception;
    }

    @Override
    public boolean isFailed() {
        return exception != null;
    }

    @Override
    public Thread getRunThread() {
        return runThread;
    }

    @Override
    public boolean isRunning() {
        return runThread != null;
    }

    @Override
    public long getRunningTime() {
        // Both dates are read once into locals so a concurrent finish cannot change them between
        // the checks. Example: started at 1000 ms and finished at 4500 ms gives 3500; while still
        // running, the end is the current clock.
        final Date startDate = startedOn;
        final Date endDate = finishedOn;
        if (startDate == null) {
            return 0L;
        }
        if (endDate == null) {
            return System.currentTimeMillis() - startDate.getTime();
        }
        return endDate.getTime() - startDate.getTime();
    }

    @Override
    public String getRunningTimeAsString() {
        return getRunningTimeAsString(false);
    }

    @Override
    public String getRunningTimeAsString(boolean shortFormat) {
        long millis = getRunningTime();
        // Zero means the job has not started (or started and finished within the same
        // millisecond), and is reported as null rather than as an empty interval.
        if (millis == 0L) {
            return null;
        }
        return new Interval(millis, 0).toFormattedString(shortFormat);
    }

    @Override
    public synchronized AbstractJob pause() {
        if (pausedOn == null) {
            pausedOn = new Date();
            logger.debug(this + "::Pause");
        }
        return this;
    }

    @Override
    public synchronized AbstractJob resume() {
        // notify() comes before clearing the mark, but the waiting thread cannot re-check its loop
        // until this synchronized method returns, by which time pausedOn is null.
        if (pausedOn != null) {
            notify();
            pausedOn = null;
            logger.debug(this + "::Resume");
        }
        return this;
    }

    @Override
    public synchronized AbstractJob cancel() {
        final Thread currentRunThread = runThread;
        // Does nothing for a job that is not running, already cancelled or already finished, so a
        // second call adds no new mark or interrupt.
        if (currentRunThread != null && cancelledOn == null && finishedOn == null) {
            // Marked first, so this job cannot finish unmarked while its child ends.
            cancelledOn = new Date();
            final AbstractJob childJob = this.child;
            if (childJob != null) {
                childJob.cancel(); // cancel children
            }

            // The interrupt wakes the job thread from blocking calls, including the wait() in
            // handlePause(), which then throws InterruptedException.
            currentRunThread.interrupt();
            logger.debug(this + "::Cancel");
        }
        return this;
    }

    protected void onStart() {
    }

    protected void onFinish() {
    }

    protected void onPause() {
    }

    protected void onResume() {
    }

    protected void onSuccess() {
    }

    protected void onFailure() {
    }

    public AbstractJob setLogWriter(DataWriter logWriter) {
        this.logWriter = logWriter;
        return this;
    }

    public DataWriter getLogWriter() {
        return logWriter;
    }

    public boolean isAutoCloseLogWriter() {
        return autoCloseLogWriter;
    }

    public AbstractJob setAutoCloseLogWriter(boolean autoCloseLogWriter) {
        this.autoCloseLogWriter = autoCloseLogWriter;
        return this;
    }

    public AbstractJob log() {
        this.logRequested = true;
        return this;
    }

    private void notifyChange(boolean changed) {
    }

    @Override
    public void run() {
        // bind job to thread
        this.runThread = Thread.currentThread();
        // set started date
        startedOn = new Date();
        // pick up parent
        parent = threadLocal.get();
        // Linking the child lets cancel() on the outer job reach this nested one.
        if (parent != null) {
            parent.child = this;
        }
        // bind thread to job
        threadLocal.set(this);
        // register running job
        synchronized (jobs) {
            jobs.add(this);
        }
        onStart();
        logger.debug(this + "::Start");

        // Cleared so a job run a second time starts without the earlier exception.
        exception = null;
        Throwable throwable = null;
        try {
            startedCondition.setTrue();
            runImpl();
        } catch (Throwable e) {
            throwable = e;
            // A throwable that is already the recorded exception and stems from cancellation is
            // only logged at debug level; anything else is logged as an error unless already
            // recorded, and is wrapped into exception when nothing is recorded yet, which makes
            // isFailed() true.
            if (exception == throwable && isCancelled(exception)) {
                logger.debug(this + "::Cancelled");
            } else {
                if (exception != throwable) {
                    logger.error(throwable, throwable);
                }
                if (exception == null) {
                    exception = DataException.wrap(throwable);
                }
            }
        } finally {
            // Clearing runThread here makes isRunning() false and stops cancel() from interrupting
            // this thread once runImpl() has returned, however it ended.
            runThread = null;
            finishedOn = new Date();
        }

        try {
            if (exception == null) {
                logger.debug("job::Success");
                onSuccess(); // job success
            } else {
                logger.debug("job::Failure");
                onFailure(); // job failure
            }
        } catch (Throwable e) {
            // An exception thrown by onSuccess() or onFailure() leaves run() as a DataException,
            // while the finally below still unwinds the job.
            throw DataException.wrap(e);
        } finally {
            onFinish();
            synchronized (jobs) {
                jobs.remove(this);
            }
            // Restores the thread-local to the outer job and breaks the link both ways, so the
            // parent's later cancel() no longer reaches this finished job.
            if (parent == null) {
                threadLocal.remove();
            } else {
                threadLocal.set(parent);
                parent.child = null;
                parent = null;
            }
            // Signalled after the job leaves the registry and its log writer is closed, so waiters
            // never see a finished job still listed in getAll() nor an unclosed log.
            try {
                if (autoCloseLogWriter) {
                    Util.close(logWriter);
                }
            } finally {
                finishedCondition.setTrue();
            }
        }

    }

    protected abstract void runImpl() throws Throwable;

    /**
     * Runs the job on a new thread and returns at once; waitUntilStarted() or waitUntilFinished()
     * let the caller synchronize with it.
     */
    @Override
    public AbstractJob runAsync() {
        new Thread(this).start();
        return this;
    }

    @Override
    public AbstractJob waitUntilStarted() throws InterruptedException {
        startedCondition.waitForTrue();
        return this;
    }

    @Override
    public AbstractJob waitUntilStarted(long timeout) throws InterruptedException {
        startedCondition.waitForTrue(timeout);
        return this;
    }

    @Override
    public AbstractJob waitUntilFinished() throws InterruptedException {
        finishedCondition.waitForTrue();
        return this;
    }

    @Override
    public AbstractJob waitUntilFinished(long timeout) throws InterruptedException {
        finishedCondition.waitForTrue(timeout);
        return this;
    }

    /**
     * Called on the job thread; the loop re-checks pausedOn so a spurious wakeup keeps it paused,
     * and an interrupt from cancel() leaves the wait with InterruptedException before onResume()
     * runs.
     */
    protected void handlePause() throws InterruptedException {
        if (pausedOn != null) {
            logger.debug(this + "::Paused");
            onPause();
            synchronized (this) {
                while (pausedOn != null) {
                    wait();
                }
            }
            logger.debug(this + "::Resumed");
            onResume();
        }
    }

    protected void handleCancel() throws InterruptedException {
        // Clearing the flag keeps it from leaking into later blocking calls; cancellation is
        // decided from the cancelledOn marks instead.
        Thread.interrupted(); // clear 'interrupted' status
        if (isCancelled()) {
            throw new InterruptedException("job cancelled");
        }
        if (parent != null && parent.isCancelled()) {
            // Marked too, so a child that sees its parent's mark first still ends cancelled.
            cancelledOn = new Date();
            throw new InterruptedException("job cancelled by parent");
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Always throws; a copy made by Object.clone would share this job's UUID, dates and
        // condition objects.
        throw new CloneNotSupportedException("Jobs cannot be meaningfully cloned");
    }

    /**
     * Builds a multi-line dump of timestamps, exception, callback and thread; fields are read
     * without locking, so a running job may show a mix of old and new values.
     */
    public String toDebugString() {
        final StringBuilder jobToString = new StringBuilder();
        jobToString.append("Job [createdOn=").append(createdOn).append(", \nstartedOn=").append(startedOn).append(", \ncancelledOn=").append(cancelledOn).append(", \nfinishedOn=").append(finishedOn)
            .append(", \nexception=").append(exception).append(", \ncallback=").append(callback).append(", \nrunThread=")
            .append(runThread).append("]");
        return jobToString.toString();
    }

}
