package com.mirotro.datapipeline.schedule;

/**
 * Tells when a scheduled action fires next.
 */
public interface Scheduler {

    /**
     * Returns the next fire time, in epoch milliseconds, after the given time.
     */
    long getNextTime(long time);

}
