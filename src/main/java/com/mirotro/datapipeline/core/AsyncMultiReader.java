/*
 * Reads several DataReaders concurrently, each on its own ReaderThread, which opens its reader and
 * puts records into a shared bounded queue. readImpl takes from that queue, so records from
 * different sources arrive interleaved in whatever order the threads produce them. A shared end
 * marker ends reading. It goes into the queue when the last thread finishes, or at once when a
 * thread fails and failOnException is set, in which case readImpl rethrows that failure. Readers
 * must be added before open starts the threads.
 */
package com.mirotro.datapipeline.core;

import com.mirotro.datapipeline.internal.lang.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class AsyncMultiReader extends DataReader {
    // placed in the buffer to signal that no more records will arrive
    private static final Record END_MARKER = new Record();

    /**
     * Holds at most 256 records; once it is full, reader threads block in put until the consumer
     * takes some.
     */
    protected final LinkedBlockingQueue<Record> buffer = new LinkedBlockingQueue<Record>(256);
    protected final List<ReaderThread> threads = new ArrayList<ReaderThread>();
    private boolean failOnException = true;
    private Throwable exception;
    
    public AsyncMultiReader(DataReader... readers) {
        add(readers);
    }

    /**
     * Allowed only before open; each reader gets its own thread, but none is started yet.
     */
    public AsyncMultiReader add(DataReader... readers) {
        assertNotOpened();
        if (readers != null) {
            for (DataReader reader : readers) {
                threads.add(new ReaderThread(reader));
            }
        }
        return this;
    }

    public boolean isFailOnException() {
        return failOnException;
    }

    public AsyncMultiReader setFailOnException(boolean failOnException) {
        this.failOnException = failOnException;
        return this;
    }
    
    public Throwable getException() {
        return exception;
    }

    @Override
    public void open() throws DataException {
        // Every thread starts only after the parent open succeeds; with no readers, opening fails
        // instead of blocking forever in readImpl.
        super.open();
        if (threads.size() == 0) {
            throw exception("no source DataReaders to read");
        }
        for (ReaderThread thread : threads) {
            thread.start();
        }
    }
    
    @Override
    public void close() throws DataException {
        super.close();
        shutdownThreads();
        // Records no one will read are dropped, so a thread putting the end marker into a full
        // buffer is not left waiting.
        buffer.clear();
    }

    @Override
    protected Record readImpl() throws Throwable {
        // Blocks until a record or the end marker arrives; the marker is compared by identity, so
        // a real empty record is still returned.
        Record record = buffer.take();
        if (record == END_MARKER) {
            if (exception != null && failOnException) {
                throw exception(new DataException(exception));
            }
            return null;
        }
        return record;
    }
    
    /**
     * Runs on the finishing reader thread, and the method is synchronized so two threads cannot
     * both put an end marker. Only the first failure is kept. Without failOnException, a failed
     * thread simply counts as finished and its error is left for getException.
     */
    protected synchronized void onTheadFinished(ReaderThread thread) {
        try {
            if (thread.getException() != null) {
                if (exception == null) {
                    exception = thread.getException();
                }
                
                if (failOnException) {
                    shutdownThreads();
                    // Clears any interrupt status on the calling thread so that the following put
                    // does not throw InterruptedException.
                    Thread.interrupted();
                    buffer.clear();
                    buffer.put(END_MARKER);
                    return;
                }
            }
                
            // Only the last thread to finish gets past this check and signals the end.
            for (ReaderThread t : threads) {
                if (t.isNotFinished()) {
                    return;
                }
            }
            
            buffer.put(END_MARKER);            
        } catch (Throwable e) {
            log.error(e, e);
        }
    }

    private void shutdownThreads() {
        for (ReaderThread thread : threads) {
            thread.shutdown();
        }
    }
    
    @Override
    public DataException addExceptionProperties(DataException e) {
        e.set("AsyncMultiReader.threads", threads);
        e.set("AsyncMultiReader.failOnException", failOnException);
        e.set("AsyncMultiReader.buffer.size", buffer.size());
        return super.addExceptionProperties(e);
    }
    
    public class ReaderThread extends Thread {
        private DataReader reader;
        private boolean finished;
        private Throwable exception;
        
        private ReaderThread(DataReader reader) {
            this.reader = reader;
        }
        
        public DataReader getReader() {
            return reader;
        }
        
        public boolean isFinished() {
            return finished;
        }
        
        public boolean isNotFinished() {
            return isFinished() == false;
        }
        
        public Throwable getException() {
            return exception;
        }
        
        /**
         * Interrupting wakes the thread if it is blocked in buffer.put or in a blocking read, and
         * setting finished stops the loop at its next check.
         */
        public synchronized ReaderThread shutdown() {
            if (!finished) {
                finished = true;
                interrupt();
            }
            return this;
        }
        
        @Override
        public void run() {
            try {
                Util.open(reader);
                try {
                    while (!finished) {
                        Record record = reader.read();
                        if (record == null) {
                            break;
                        }
                        buffer.put(record);
                    }
                } finally {
                    Util.close(reader);
                }
            } catch (Throwable e) {
                this.exception = e;
            } finally {
                // Set before the callback so that the loop in onTheadFinished sees this thread as
                // finished.
                finished = true;
                onTheadFinished(this);
            }
        }

        @Override
        public String toString() {
            return super.toString()
                    + "  Exception[" + exception + "]"
                    + "  DataReader[" + reader + "]";
        }
    }

}
