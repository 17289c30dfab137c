package com.mirotro.datapipeline.internal.lang;

import com.mirotro.datapipeline.core.DataEndpoint;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.Messages;
import com.mirotro.datapipeline.core.ProxyReader;
import com.mirotro.datapipeline.core.Record;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Helper class for retrieving records for another reader from a separate
 * thread by wrapping it and making calls against the other "wrapped" reader
 * from a separate thread. Records are delivered by means of a bounded
 * blocking queue.
 *
 */
public class BlockingReader {

    private static final Logger log = DataEndpoint.log;

    public static final long MINIMUM_READ_TIMEOUT = 500;
    /**
     * Returned by read when a timed wait ends with no record, so callers can tell "nothing yet"
     * from null, which means end of data.
     */
    public static final Record NOOP = new Record();
    // marks the end of data in the queue
    private static final Record eofSentinel = new Record();

    private final ProxyReader proxyReader;
    private final LinkedBlockingQueue<Record> queue;
    private volatile boolean eof;
    private volatile DataException exception;
    private Thread thread;
    private Long readTimeout;

    public BlockingReader(ProxyReader proxyReader, int capacity) {
        this.proxyReader = proxyReader;
        this.queue = new LinkedBlockingQueue<Record>(capacity);
    }

    public BlockingReader(final ProxyReader proxyReader) {
        this(proxyReader, 100);
    }

    public boolean isEof() {
        return eof;
    }

    public DataException getException() {
        return exception;
    }

    public Thread getThread() {
        return thread;
    }

    public Long getReadTimeout() {
        return readTimeout;
    }

    public BlockingReader setReadTimeout(Long readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public void open() {
        // Only one worker at a time; close clears the thread, allowing a later open.
        if (thread != null) {
            throw proxyReader.exception("cannot reopen while thread is still running");
        }
        // A reopen starts clean: no end mark or records left from the last run.
        eof = false;
        queue.clear();

        // Captured on the calling thread and installed in the worker so both use the same
        // messages.
        final Messages messages = Messages.getCurrent();

        thread = new Thread(new Runnable() {
            public void run() {
                Messages.setCurrent(messages);
                readLoop();
            }
        }, proxyReader.getName());
        thread.start();
    }

    public void close() throws DataException {
        // The worker stops after its current read; the sentinel wakes a consumer blocked in take
        // so it returns null. offer keeps close from blocking on a full queue, which is cleared
        // instead: no consumer waits then, and a worker blocked in put gets room and stops.
        eof = true;
        thread = null;
        if (!queue.offer(eofSentinel)) {
            queue.clear();
        }
    }

    private void readLoop() {
        try {
            DataReader nestedReader = proxyReader.getNestedReader();
            while (!eof) {
                Record record = nestedReader.read();
                if (record == null) {
                    eof = true;
                    queue.offer(eofSentinel);
                    return;
                } else {
                    // Blocks while the queue is full, keeping the worker at most capacity records
                    // ahead.
                    queue.put(record);
                }
            }
        } catch (Throwable e) {
            // Any failure ends the loop; only the first is kept, to be thrown from the next read.
            // The sentinel wakes a consumer blocked in take, which then throws it.
            log.error(e, e);
            if (exception == null) {
                exception = proxyReader.exception(e);
            }
            queue.offer(eofSentinel);
        }
    }

    private void rethrowPendingException() {
        DataException e = exception;
        if (e != null) {
            // Cleared before throwing so each failure is reported once.
            exception = null;
            throw proxyReader.exception("exception in reader thread",
                    new DataException(e));
        }
    }

    public Record read() throws InterruptedException {
        rethrowPendingException();
        if (eof && queue.isEmpty()) {
            return null;
        }
        // Without a timeout this waits indefinitely; a timed wait that gets nothing yields NOOP.
        Record record = readTimeout == null ? queue.take() : queue.poll(
                readTimeout, TimeUnit.MILLISECONDS);
        if (record == null) {
            record = NOOP;
        } else if (record == eofSentinel) {
            rethrowPendingException();
            record = null;
        }
        return record;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SynchronousQueueReader [readTimeout=");
        builder.append(readTimeout);
        builder.append(", eof=");
        builder.append(eof);
        builder.append(", thread=");
        builder.append(thread);
        builder.append(", proxyReader=");
        builder.append(proxyReader);
        builder.append(", exception=");
        builder.append(exception);
        builder.append(", queue=");
        builder.append(queue);
        builder.append("]");
        return builder.toString();
    }
}
