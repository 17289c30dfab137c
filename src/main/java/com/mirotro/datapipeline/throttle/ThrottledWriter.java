/*
 * Wraps a writer so that each record is paced by a Throttle before it passes to the metered
 * writing path, with the throttle reading the inherited meter against a records-per-second limit.
 */
package com.mirotro.datapipeline.throttle;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataWriter;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.meter.MeteredWriter;

public class ThrottledWriter extends MeteredWriter implements Throttled {

    private final Throttle throttle;

    public ThrottledWriter(DataWriter writer, int recordsPerSecond) {
        super(writer);
        this.throttle = new Throttle(getMeter(), recordsPerSecond);
    }

    @Override
    public Throttle getThrottle() {
        return throttle;
    }

    @Override
    protected Record interceptRecord(Record record) throws Throwable {
        // Throttling comes before the record is handed on, so the pause happens ahead of each
        // write.
        throttle.throttle();
        return super.interceptRecord(record);
    }

    @Override
    public DataException addExceptionProperties(DataException exception) {
        // The final field is still null while the superclass constructor runs, and this guard
        // covers a call made during that time.
        if (throttle != null) {
            throttle.addExceptionProperties(exception);
        }
        return super.addExceptionProperties(exception);
    }

}
