/*
 * Holds the lifecycle and statistics that readers and writers share. open() and close() move the
 * state from CREATED to OPENED to CLOSED and record wall-clock times. Subclasses count records and
 * set lastRecord as records pass. addElapsedNanos adds up the time spent inside reads or writes.
 * The assert methods let subclasses reject a call made in the wrong state by throwing what
 * exception() builds.
 */
package com.mirotro.datapipeline.core;

import com.mirotro.datapipeline.internal.lang.Interval;

/**
 * Base of every reader and writer: open/close state, record count, last record and timings.
 */
public abstract class DataEndpoint extends DataObject {

    public enum State {
        CREATED, OPENED, CLOSED
    }

    private State state = State.CREATED;
    private long recordCount;
    protected Record lastRecord;
    private long openedOn;
    private long closedOn;
    /**
     * The time is summed in nanoseconds so that many short calls are not each rounded down to 0 ms
     * before they are added.
     */
    private long elapsedNanos;

    public void open() throws DataException {
        openedOn = System.currentTimeMillis();
        // Clearing closedOn makes a reopened endpoint measure its elapsed time from the new open
        // and not stop at the old close.
        closedOn = 0L;
        state = State.OPENED;
    }

    public void close() throws DataException {
        closedOn = System.currentTimeMillis();
        state = State.CLOSED;
    }

    public boolean isOpen() {
        return state == State.OPENED;
    }

    public boolean isClosed() {
        return state == State.CLOSED;
    }

    public Object getState() {
        return state;
    }

    protected void assertNotOpened() {
        if (isOpen()) {
            throw exception("already opened");
        }
    }

    protected void assertOpened() {
        if (!isOpen()) {
            throw exception("not opened");
        }
    }

    protected void assertClosed() {
        if (!isClosed()) {
            throw exception("not closed");
        }
    }

    public long getRecordCount() {
        return recordCount;
    }

    /**
     * The count in plain decimal digits.
     */
    public String getRecordCountAsString() {
        return String.valueOf(recordCount);
    }

    protected void incrementRecordCount() {
        recordCount++;
    }

    public Record getLastRecord() {
        return lastRecord;
    }

    public long getOpenedOn() {
        return openedOn;
    }

    public long getClosedOn() {
        return closedOn;
    }

    /**
     * Milliseconds from open to close, or to now while open; 0 before open.
     */
    public long getOpenElapsedTime() {
        // openedOn stays 0 until the first open(), so an endpoint that was never opened reports 0
        // rather than the milliseconds since the epoch.
        if (openedOn <= 0L) {
            return 0L;
        }
        // Example: opened at 1000 and closed at 4500 gives 3500; while still open, the result is
        // the current time minus 1000.
        return (closedOn > 0L ? closedOn : System.currentTimeMillis()) - openedOn;
    }

    public String getOpenElapsedTimeAsString() {
        return new Interval(getOpenElapsedTime(), 0).toFormattedString(false);
    }

    /**
     * Milliseconds spent inside reads or writes.
     */
    public long getElapsedTime() {
        // Integer division truncates, so 2,500,000 ns gives 2 ms.
        return elapsedNanos / 1000000L;
    }

    public String getElapsedTimeAsString() {
        return new Interval(getElapsedTime(), 0).toFormattedString(false);
    }

    /**
     * DataReader.read and DataWriter.write add the nanoTime span of each call here.
     */
    void addElapsedNanos(long nanos) {
        elapsedNanos += nanos;
    }

    public String getDescription() {
        return toString();
    }

}
