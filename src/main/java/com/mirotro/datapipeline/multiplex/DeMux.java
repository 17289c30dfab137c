/*
 * Fans records from one source reader out to DeMuxReader sinks, each with its own bounded queue,
 * on the calling thread or on a new one. run() opens the source and reads until the source is
 * empty or stop() is called. It hands each record to the strategy, which either copies the record
 * to every open sink or sends it to one sink in turn. On finishing or failing, the source is
 * closed and the EOF marker is put on every sink queue, so blocked readers wake and see the end of
 * data.
 */
package com.mirotro.datapipeline.multiplex;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.Record;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class DeMux implements Runnable {
	public static final Logger log = Logger.getLogger(DeMux.class);
	/**
	 * This is the capacity of each sink queue; put blocks once a sink holds this many unread
	 * records, so a slow sink holds back the source loop.
	 */
	public static final int MAX_QUEUE_SIZE = 100;

	public static enum Strategy implements IStrategy {

		BROADCAST {

			@Override
			public final void put(DeMux mux, Record record) throws Throwable {
				// Closed sinks are skipped, so their queues are never written to again.
				for (DeMuxReader reader : mux.getSink()) {
					if (!reader.isClosed()) {
						reader.getQueue().put(record);
					}
				}
			}

			@Override
			public final Record take(DeMuxReader reader) throws Throwable {
				Record record = reader.getQueue().take();
				if (record == EOF) {
					return EOF;
				}
				// Each sink gets its own copy, because the same instance sits in every queue.
				return new Record(record);
			}

		},

		ROUND_ROBIN {

			@Override
			public final void put(DeMux mux, Record record) throws Throwable {
				while (mux.getSink().size() > 0) {
					// The index is the source's record count modulo the sink count; with a count
					// of 4 and 3 sinks, sink 1 is chosen.
					int index = (int) (mux.getSource().getRecordCount() % mux.getSink().size());
					DeMuxReader currentDeMuxReader = mux.getSink().get(index);
					if (!currentDeMuxReader.isClosed()) {
						currentDeMuxReader.getQueue().put(record);
						break;
					} else {
						// Pruning changes the size, so the index is recomputed on the next pass;
						// if no sinks remain, the record is dropped.
						mux.removeClosedSinks();
					}
				}
			}

			@Override
			public final Record take(DeMuxReader reader) throws Throwable {
				return reader.getQueue().take();
			}

		}

	}

	/**
	 * The end-of-data marker is compared by identity, never by content.
	 */
	protected static final Record EOF = new Record();

	private final IStrategy strategy;

	private final DataReader source;

	private final List<DeMuxReader> sink = new CopyOnWriteArrayList<DeMuxReader>();

	private Thread thread;

	/**
	 * The field is volatile so that a stop() call from another thread is seen by the read loop.
	 */
	private volatile boolean finished;

	public DeMux(DataReader source, IStrategy strategy) {
		this.source = source;
		this.strategy = strategy;
	}

	public IStrategy getStrategy() {
		return strategy;
	}

	public DataReader getSource() {
		return source;
	}

	public List<DeMuxReader> getSink() {
		return sink;
	}

	public Thread getThread() {
		return thread;
	}

	public DataReader createReader() {
		DeMuxReader reader = new DeMuxReader(this);
		sink.add(reader);
		return reader;
	}

	public void run(boolean async) throws DataException {
		if (async) {
			thread = new Thread(this);
			thread.start();
		} else {
			run();
		}
	}

	public void runAsync() throws DataException {
		run(true);
	}

	@Override
	public void run() throws DataException {
		log.debug("running...");
		// The running thread is recorded so that join() also waits on synchronous runs.
		thread = Thread.currentThread();
		
		Record record = null;
		openSource();
		try {
			try {
				// record is reset after each put, so the inner catch attaches only a record that
				// was read but not yet delivered.
				while (isFinished() == false && (record = source.read()) != null) {
					strategy.put(this, record);
					record = null;
				}
			} catch (Throwable e) {
				throw DataException.wrap(e).setRecord(record);
			}
		} catch (Throwable e) {
			throw DataException.wrap(e);
		} finally {
			log.debug("closing...");
			closeSource();
			// The field is cleared so that later join() calls return at once.
			thread = null;
			log.debug("finished");
		}
	}

	public void join(long timeoutMillis) throws InterruptedException {
		log.debug("joining...");
		Thread currentThread = thread;
		if (currentThread != null) {
			currentThread.join(timeoutMillis);
		}
	}

	public void join(long timeoutMillis, int nanos) throws InterruptedException {
		log.debug("joining...");
		Thread currentThread = thread;
		if (currentThread != null) {
			currentThread.join(timeoutMillis, nanos);
		}
	}

	public void join() throws InterruptedException {
		log.debug("joining...");
		Thread currentThread = thread;
		if (currentThread != null) {
			currentThread.join();
		}
	}

	public boolean isFinished() {
		return finished;
	}

	public void stop() {
		finished = true;
	}

	private void openSource() {
		try {
			source.open();
		} catch (DataException e) {
			// Sinks still get EOF when the source fails to open, so their readers do not block
			// forever.
			signalEofToSinks();
			throw DataException.wrap(e);
		}
	}

	private void closeSource() {
		try {
			source.close();
		} finally {
			signalEofToSinks();
		}
	}

	private void signalEofToSinks() throws DataException {
		try {
			for (DeMuxReader reader : getSink()) {
				reader.getQueue().put(EOF);
			}
		} catch (Throwable e) {
			throw DataException.wrap(e);
		}
	}

	protected void removeClosedSinks() {
		// The loop walks backwards so that a removal does not shift entries not yet checked.
		for (int i = sink.size() - 1; i >= 0; i--) {
			if (sink.get(i).isClosed()) {
				sink.remove(i);
			}
		}
	}

	public static interface IStrategy {

		void put(DeMux demux, Record record) throws Throwable;

		Record take(DeMuxReader demuxReader) throws Throwable;

	}

}
