/*
 * Wraps another writer so each record is counted by a RecordMeter before it reaches the wrapped
 * writer; the meter's details are added to any DataException, and its timer stops on close.
 */
package com.mirotro.datapipeline.meter;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataWriter;
import com.mirotro.datapipeline.core.ProxyWriter;
import com.mirotro.datapipeline.core.Record;

public class MeteredWriter extends ProxyWriter implements Metered {

	private final RecordMeter meter;

	public MeteredWriter(DataWriter writer) {
		super(writer);
		this.meter = new RecordMeter();
	}

	@Override
	public RecordMeter getMeter() {
		return meter;
	}

	private RecordMeter currentMeter() {
		return meter;
	}

	@Override
	protected Record interceptRecord(Record record) throws Throwable {
		// The record is metered before the superclass intercepts it, so it is counted even if that
		// later step throws.
		currentMeter().add(record);
		return super.interceptRecord(record);
	}

	@Override
	public DataException addExceptionProperties(DataException e) {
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
