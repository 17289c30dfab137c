package com.mirotro.datapipeline.throttle;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.meter.RecordMeter;

/**
 * Holds a metered stream to a rate: it waits until the meter's elapsed time reaches the time its
 * record count takes at recordsPerSecond.
 */
public class Throttle {

    private final RecordMeter meter;
    private final int recordsPerSecond;

    public Throttle(RecordMeter meter, int recordsPerSecond) {
        this.meter = meter;
        this.recordsPerSecond = recordsPerSecond;
    }

    public void throttle() throws InterruptedException {
        long wait = meter.getRecordCount() * 1000L / recordsPerSecond - meter.getElapsedTime();
        if (wait > 0) {
            Thread.sleep(wait);
        }
    }

    public DataException addExceptionProperties(DataException exception) {
        exception.set("Throttle.recordsPerSecond", recordsPerSecond);
        return exception;
    }

}
