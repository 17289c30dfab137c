/*
 * Declares a job as a Runnable with a UUID, a settable name, and links to a parent and a child
 * job. It exposes creation, start, pause, cancel and finish dates with matching state flags, its
 * failure exception, its run thread and its running time. It also offers pause, resume, cancel and
 * asynchronous start, and waits, with or without a timeout, until the job starts or finishes.
 */
package com.mirotro.datapipeline.job;

import com.mirotro.datapipeline.core.DataException;

import java.util.Date;
import java.util.UUID;

/**
 * A unit of work run on a thread, with its lifecycle dates, pause, resume and cancel.
 */
public interface IJob extends Runnable {

    IJob getParent();

    IJob getChild();

    UUID getUuid();

    String getName();

    IJob setName(String name);

    Date getCreatedOn();

    Date getStartedOn();

    Date getCancelledOn();

    boolean isCancelled();

    Date getPausedOn();

    boolean isPaused();

    Date getFinishedOn();

    boolean isFinished();

    DataException getException();

    boolean isFailed();

    Thread getRunThread();

    boolean isRunning();

    long getRunningTime();

    String getRunningTimeAsString();

    String getRunningTimeAsString(boolean approximated);

    IJob pause();

    IJob resume();

    IJob cancel();

    IJob runAsync();

    IJob waitUntilStarted() throws InterruptedException;

    IJob waitUntilStarted(long timeout) throws InterruptedException;

    IJob waitUntilFinished() throws InterruptedException;

    IJob waitUntilFinished(long timeout) throws InterruptedException;

}
