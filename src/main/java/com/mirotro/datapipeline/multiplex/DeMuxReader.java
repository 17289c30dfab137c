/*
 * One output of a DeMux: each read takes from this reader's own bounded queue through the mux's
 * strategy and turns the EOF marker into null, which ends the stream.
 */
package com.mirotro.datapipeline.multiplex;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.Record;

import java.util.concurrent.LinkedBlockingQueue;

class DeMuxReader extends DataReader {

	private final DeMux mux;
	private final LinkedBlockingQueue<Record> queue;

	public DeMuxReader(DeMux mux) {
		this.mux = mux;
		this.queue = new LinkedBlockingQueue<Record>(DeMux.MAX_QUEUE_SIZE);
	}

	@Override
	protected Record readImpl() throws Throwable {
		Record record = mux.getStrategy().take(this);
		if (record == DeMux.EOF) {
			return null;
		}
		return record;
	}

	protected LinkedBlockingQueue<Record> getQueue() {
		return queue;
	}

	@Override
	public void close() throws DataException {
		try {
			super.close();
		} finally {
			// Clearing drops unread records and frees room for a put blocked on a full queue; it
			// runs even if the superclass close throws.
			queue.clear();
			log.debug("closed " + this);
		}
	}

}
