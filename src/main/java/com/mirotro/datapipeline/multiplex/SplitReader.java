/*
 * Receives records from a SplitWriter through its own bounded queue, sized from the writer's
 * setting at creation. Reads go through the writer's strategy and return null once the EOF marker
 * arrives.
 */
package com.mirotro.datapipeline.multiplex;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.Record;

import java.util.concurrent.LinkedBlockingQueue;

public final class SplitReader extends DataReader {

	private final SplitWriter writer;
	private final LinkedBlockingQueue<Record> queue;

	protected SplitReader(SplitWriter writer) {
		this.writer = writer;
		this.queue = new LinkedBlockingQueue<Record>(writer.getQueueSize());
	}

	@Override
	protected final Record readImpl() throws Throwable {
		Record record = writer.getStrategy().take(this);
		if (record == SplitWriter.EOF) {
			return null;
		}
		return record;
	}

	public final LinkedBlockingQueue<Record> getQueue() {
		return queue;
	}

	@Override
	public final void close() throws DataException {
		try {
			super.close();
		} finally {
			// Clearing drops unread records and frees room for a writer blocked on a full queue.
			queue.clear();
		}
	}

}
