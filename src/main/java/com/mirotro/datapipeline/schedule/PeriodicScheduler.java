/*
 * Schedules runs a fixed number of milliseconds apart, each one period after the time passed in,
 * with no alignment to clock boundaries.
 */
package com.mirotro.datapipeline.schedule;

import com.mirotro.datapipeline.internal.lang.Interval;

public class PeriodicScheduler implements Scheduler {

    private final long period;

    public PeriodicScheduler(long period) {
        this.period = period;
    }

    public long getPeriod() {
        return period;
    }

    @Override
    public long getNextTime(long time) {
        return time + period;
    }

    @Override
    public String toString() {
        // Shows the raw milliseconds and also the Interval form of the period.
        return "every "
                + period + " milliseconds ("
                + new Interval(period, 0)
                + ")";
    }

}
