/*
 * Splits the bytes written to it into fixed-size parts and puts each finished part on a bounded
 * blocking queue, so another thread can drain parts while the writer keeps producing. A part is
 * released when it fills. Close releases the final partial part and then the shared EOF marker.
 * put blocks while the queue is full, which holds the writer back to the consumer's pace. A
 * failure stored through setException is rethrown on the writing thread at the start of the next
 * write.
 */
package com.mirotro.datapipeline.internal.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class MultipartOutputStream extends OutputStream {
    
    public static final Logger log = Logger.getLogger(MultipartOutputStream.class);

    private static final int kilobyte = 1024;
    private static final int megabyte = kilobyte * kilobyte;

    /**
     * Sentinel with index -1 and an empty array, queued after the last data part when the stream
     * is first closed.
     */
    public static final Part EOF = new Part(-1, 0);

    private final int partSize;
    private Part currentPart;
    private long partCount;

    private final int queueSize;
    private final LinkedBlockingQueue<Part> partQueue;

    /**
     * Volatile so that a value stored by one thread through setException is seen by the thread
     * calling write.
     */
    private volatile Throwable exception;
    private boolean debug;

    public MultipartOutputStream(int partSize, int queueSize) {
        this.partSize = partSize;
        this.currentPart = new Part(0, partSize);

        if (queueSize <= 0) {
            throw new IllegalArgumentException("queueSize too small, minimum is 1");
        }
        
        this.queueSize = queueSize;
        // The queue holds up to queueSize + 1 entries, so queueSize 4 lets 5 parts or markers wait
        // before put blocks.
        partQueue = new LinkedBlockingQueue<>(queueSize + 1);
    }

    public int getPartSize() {
        return partSize;
    }

    /**
     * @return maximum number of data parts waiting in the queue
     */
    public int getQueueSize() {
        return queueSize;
    }

    public LinkedBlockingQueue<Part> getPartQueue() {
        return partQueue;
    }

    public long getPartCount() {
        return partCount;
    }

    public Throwable getException() {
        return exception;
    }

    public MultipartOutputStream setException(Throwable exception) {
        this.exception = exception;
        return this;
    }

    /**
     * Clears the stored failure before throwing it, so it is reported only once. IOException,
     * unchecked exceptions and errors pass through unchanged; any other checked throwable is
     * wrapped in a RuntimeException.
     */
    public void rethrowAsyncException() throws IOException {
        try {
            final Throwable throwable = this.exception;
            if (throwable != null) {
                this.exception = null;
                throw throwable;
            }

        } catch (IOException e) {
            throw e;

        } catch (RuntimeException e) {
            throw e;

        } catch (Error e) {
            throw e;

        } catch (Throwable e) {
            throw new RuntimeException(e.getMessage(), e);
        }

    }

    public boolean isDebug() {
        return debug;
    }

    public MultipartOutputStream setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    @Override
    public void write(int b) throws IOException {
        rethrowAsyncException();
        // Part.write returns false once this byte fills the part, so the full part is queued
        // straight away.
        if (!this.currentPart.write(b)) {
            this.releasePart(false);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        rethrowAsyncException();

        // Copies as much as fits into the current part, releases the part when the copy falls
        // short, and continues with the rest. Example with 10-byte parts, 4 bytes already held and
        // len 15: 6 bytes fill the part, it is released, and the remaining 9 go into a fresh part
        // that stays open.
        int bytesWritten = 0;
        while (off < b.length) {
            bytesWritten = this.currentPart.write(b, off, len);
            if (bytesWritten < len) {
                releasePart(false);
                off += bytesWritten;
                len -= bytesWritten;
            } else {
                break;
            }
        }

        // A copy that exactly fills the part releases it at once, so the next write starts on an
        // empty part.
        if (bytesWritten == len) {
            if (this.currentPart.isFull()) {
                releasePart(false);
            }
        }
    }

    @Override
    public void close() throws IOException {
        // The final partial part is queued ahead of EOF; a second close does nothing.
        if (this.currentPart != null) {
            releasePart(true);
        }

        super.close();
    }

    /**
     * With debug on, logs the size in whole MB, KB or bytes; 3145728 bytes shows as 3 MB. Empty
     * parts are never queued, and when the part is not the last an empty current part is kept
     * rather than replaced. An interrupt while waiting on a full queue comes out as IOException.
     */
    private void releasePart(boolean last) throws IOException {
        if (this.debug) {
            String msg = last ? "releasing final part " : "releasing part ";
            msg += (this.partCount + 1);
            if (this.currentPart.length >= megabyte) {
                msg += " (" + (this.currentPart.length / megabyte) + " MB)...";
            } else if (this.currentPart.length >= kilobyte) {
                msg += " (" + (this.currentPart.length / kilobyte) + " KB)...";
            } else {
                msg += " (" + this.currentPart.length + " B)...";
            }
            log.debug(msg);
        }

        try {
            if (this.currentPart.length > 0) {
                this.partQueue.put(this.currentPart);
                this.partCount++;
            }

            if (last) {
                this.currentPart = null;
                this.partQueue.put(EOF);

            } else if (this.currentPart.length > 0) {
                // The new index follows the old one, so queued parts are numbered upward from 0 in
                // queue order.
                this.currentPart = new Part(this.currentPart.index + 1, this.partSize);
            }

        } catch (InterruptedException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public static class Part {

        public final long index;
        public final byte[] bytes;
        public int length;

        public Part(long index, int size) {
            this.index = index;
            this.bytes = new byte[size];
        }

        public boolean isFull() {
            if (this.length == bytes.length) {
                return true;
            }
            return false;
        }

        /**
         * Stores the byte and returns true while room remains. Callers must release the part once
         * this returns false, since the array has no room for another byte.
         */
        public boolean write(int b) {
            this.bytes[this.length] = (byte) b;
            this.length++;
            if (this.length < this.bytes.length) {
                return true;
            }
            return false;
        }

        /**
         * Copies min(free space, len) bytes and returns that count; with 3 bytes free and len 8 it
         * copies 3.
         */
        public int write(byte[] b, int off, int len) {
            final int space = this.bytes.length - this.length;
            final int written = Math.min(space, len);

            System.arraycopy(b, off, bytes, this.length, written);
            this.length += written;

            return written;
        }

        /**
         * Exposes only the filled prefix of the array, reading the array in place rather than a
         * copy.
         */
        public ByteArrayInputStream getInputStream() {
            return new ByteArrayInputStream(this.bytes, 0, this.length);
        }

    }

}
