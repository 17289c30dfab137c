package com.mirotro.datapipeline.meter;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Record;

/**
 * Counts records and times them: the timer starts at the first record and ends at stopTimer.
 */
public class RecordMeter {

	private long recordCount;
	private long startTime;
	private long stopTime;

	/**
	 * Counts a non-null record and returns the argument unchanged.
	 */
	public Record add(Record record) {
		if (record != null) {
			if (recordCount == 0) {
				startTime = System.currentTimeMillis();
			}
			recordCount++;
		}
		return record;
	}

	public void stopTimer() {
		if (stopTime == 0) {
			stopTime = System.currentTimeMillis();
		}
	}

	public long getRecordCount() {
		return recordCount;
	}

	/**
	 * Milliseconds from the first record to stopTimer, or to now while the timer runs; 0 before the
	 * first record.
	 */
	public long getElapsedTime() {
		if (recordCount == 0) {
			return 0;
		}
		return (stopTime != 0 ? stopTime : System.currentTimeMillis()) - startTime;
	}

	public DataException addExceptionProperties(DataException e) {
		e.set("RecordMeter.recordCount", recordCount);
		e.set("RecordMeter.elapsedTime", getElapsedTime());
		return e;
	}

}
