/*
 * A writer that feeds records to any number of SplitReaders, each with its own bounded queue, so
 * that several consumers can read one stream. Readers come from createReader(). Each write hands
 * the record to the strategy, which copies it to every open reader or sends it to one reader in
 * turn. close() puts the EOF marker on every reader's queue so that blocked readers finish, then
 * closes the writer itself.
 */
package com.mirotro.datapipeline.multiplex;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.DataWriter;
import com.mirotro.datapipeline.core.Record;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class SplitWriter extends DataWriter {
	public static final Logger log = Logger.getLogger(SplitWriter.class);

	public static final int DEFAULT_QUEUE_SIZE = 100;

	/**
	 * A shared end marker, compared by identity.
	 */
	protected static final Record EOF = new Record();

	private final IStrategy strategy;
	private final List<SplitReader> targets = new CopyOnWriteArrayList<SplitReader>();

	private int queueSize = DEFAULT_QUEUE_SIZE;

	public SplitWriter(IStrategy strategy) {
		this.strategy = strategy;
	}

	public SplitWriter() {
		this.strategy = Strategy.BROADCAST;
	}

	public IStrategy getStrategy() {
		return strategy;
	}

	public List<SplitReader> getTargets() {
		return targets;
	}

	public int getQueueSize() {
		return queueSize;
	}

	/**
	 * The new size affects only readers created afterwards, because each reader sizes its queue
	 * when it is constructed.
	 */
	public SplitWriter setQueueSize(int queueSize) {
		if (queueSize <= 0) {
			throw exception("queueSize is less than 1").set("queueSize", queueSize);
		}
		this.queueSize = queueSize;
		return this;
	}

	public DataReader createReader() {
		SplitReader reader = new SplitReader(this);
		targets.add(reader);
		return reader;
	}

	@Override
	protected void writeImpl(Record record) throws Throwable {
		strategy.put(this, record);
	}

	@Override
	public void open() throws DataException {
		super.open();
	}

	@Override
	public void close() throws DataException {
		Throwable throwable = null;
		// Every target is offered EOF even if one put fails; only the last failure is thrown, and
		// in that case super.close() is not reached.
		for (SplitReader reader : targets) {
			try {
				reader.getQueue().put(EOF);
			} catch (Throwable e) {
				throwable = e;
			}
		}
		if (throwable != null) {
			throw exception(throwable);
		}
		super.close();
	}

	private void signalEofToTargets() throws DataException {
		Throwable throwable = null;
		for (SplitReader reader : targets) {
			try {
				reader.getQueue().put(EOF);
			} catch (Throwable e) {
				throwable = e;
			}
		}
		if (throwable != null) {
			throw exception(throwable);
		}
	}

	public void removeClosedTargets() {
		for (int i = targets.size() - 1; i >= 0; i--) {
			if (targets.get(i).isClosed()) {
				targets.remove(i);
			}
		}
	}

	public static enum Strategy implements IStrategy {

		BROADCAST {

			@Override
			public final void put(SplitWriter writer, Record record) throws Throwable {
				for (SplitReader reader : writer.getTargets()) {
					if (!reader.isClosed()) {
						reader.getQueue().put(record);
					}
				}
			}

			@Override
			public final Record take(SplitReader reader) throws Throwable {
				Record record = reader.getQueue().take();
				if (record == EOF) {
					return EOF;
				}
				// Each reader gets its own copy, because the same instance is queued to every
				// reader.
				return new Record(record);
			}

		},

		ROUND_ROBIN {

			@Override
			public final void put(SplitWriter writer, Record record) throws Throwable {
				while (writer.getTargets().size() > 0) {
					// The index is the writer's record count modulo the reader count; with a count
					// of 5 and 2 readers, reader 1 is chosen.
					int index = (int) (writer.getRecordCount() % writer.getTargets().size());
					SplitReader currentTarget = writer.getTargets().get(index);
					if (!currentTarget.isClosed()) {
						currentTarget.getQueue().put(record);
						break;
					} else {
						// Pruning changes the size, so the loop recomputes the index; if no
						// readers remain, the record is dropped.
						writer.removeClosedTargets();
					}
				}
			}

			@Override
			public final Record take(SplitReader reader) throws Throwable {
				return reader.getQueue().take();
			}

		}

	}

	public static interface IStrategy {

		void put(SplitWriter writer, Record record) throws Throwable;

		Record take(SplitReader reader) throws Throwable;

	}

}
