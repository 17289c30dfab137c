/*
 * Holds the records collected for one key. While open, add appends records, counts them and stamps
 * updatedOn. close takes an iterator over the list that nextRecord then walks, so records go in
 * before close and come out after it.
 */
package com.mirotro.datapipeline.buffer;

import com.mirotro.datapipeline.core.CompositeValue;
import com.mirotro.datapipeline.core.DataEndpoint;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;

import java.util.Date;
import java.util.Iterator;

public class RecordBuffer extends DataEndpoint {

	private final CompositeValue key;
	/**
	 * Wall time of the last add. It is 0 until the first add, which is why the exception report
	 * skips it then.
	 */
	private long updatedOn;
	private final RecordList records = new RecordList();
	private Iterator<Record> iterator;
	
	public RecordBuffer(CompositeValue key) {
		this.key = key;
	}
	
	public CompositeValue getKey() {
		return key;
	}

	public long getUpdatedOn() {
		return updatedOn;
	}

	public RecordList getRecords() {
		return records;
	}
	
	@Override
	public DataException addExceptionProperties(DataException e) {
		e.set(name + ".key", key);
		e.set(name + ".records.recordCount", records.getRecordCount());
		e.set(name + ".iterator", iterator);
		if (updatedOn != 0) {
			e.set(name + ".updatedOn", TIMESTAMP_FORMAT.format(new Date(updatedOn)));
		}
		return super.addExceptionProperties(e);
	}

	public void add(Record record) {
		assertOpened();
		records.add(record);
		// limitedTimeFromLastUpdate reads this value to measure idle time.
		updatedOn = System.currentTimeMillis();
		incrementRecordCount();
	}

	@Override
	public void open() throws DataException {
		super.open();
	}

	@Override
	public void close() throws DataException {
		super.close();
		// The iterator is created here, so nextRecord works only after close.
		iterator = records.iterator();
	}

	public Record nextRecord() {
		assertClosed();
		if (!iterator.hasNext()) {
			// lastRecord is cleared once the buffer is exhausted.
			lastRecord = null;
			return null;
		}
		return lastRecord = iterator.next();
	}
	
}
