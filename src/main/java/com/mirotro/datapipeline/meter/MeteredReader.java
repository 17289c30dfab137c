/*
 * Wraps another reader so each record it returns first passes through a RecordMeter; the meter's
 * details are added to any DataException, and its timer is stopped when the reader closes.
 */
package com.mirotro.datapipeline.meter;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.ProxyReader;
import com.mirotro.datapipeline.core.Record;

public class MeteredReader extends ProxyReader implements Metered {

	private final RecordMeter meter;

	public MeteredReader(DataReader reader) {
		super(reader);
		this.meter = new RecordMeter();
	}

	@Override
	public RecordMeter getMeter() {
		return meter;
	}

	@Override
	protected Record readImpl() throws Throwable {
		return meter.add(super.readImpl());
	}

	@Override
	public DataException addExceptionProperties(DataException e) {
		// The meter is still null if this runs while the superclass constructor is executing, so
		// the guard keeps such a call from failing.
		if (meter != null) {
			meter.addExceptionProperties(e);
		}
		return super.addExceptionProperties(e);
	}
	
	@Override
	public void close() throws DataException {
		meter.stopTimer();
		super.close();
	}

}
