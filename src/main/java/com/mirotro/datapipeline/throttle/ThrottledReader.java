/*
 * Wraps a reader so that the inherited meter counts each record read, and a Throttle built on that
 * meter paces reads to a records-per-second limit.
 */
package com.mirotro.datapipeline.throttle;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.meter.MeteredReader;

public class ThrottledReader extends MeteredReader implements Throttled {

    private final Throttle throttle;

    public ThrottledReader(DataReader reader, int recordsPerSecond) {
        super(reader);
        this.throttle = new Throttle(getMeter(), recordsPerSecond);
    }

    @Override
    public Throttle getThrottle() {
        return throttle;
    }

    @Override
    protected Record readImpl() throws Throwable {
        Record record = super.readImpl();
        // The pause comes after the read, so the record is held until the throttle releases it.
        throttle.throttle();
        return record;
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
