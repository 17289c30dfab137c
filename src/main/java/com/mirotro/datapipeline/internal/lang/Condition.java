package com.mirotro.datapipeline.internal.lang;

/**
 * One-shot latch: once setTrue is called, every present and later wait returns at once.
 */
public class Condition {

    private boolean value;

    public synchronized void setTrue() {
        value = true;
        notifyAll();
    }

    public synchronized void waitForTrue() throws InterruptedException {
        while (!value) {
            wait();
        }
    }

    /**
     * Waits at most timeoutMs milliseconds and returns whether the condition is true.
     */
    public synchronized boolean waitForTrue(long timeoutMs) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + timeoutMs;
        for (long left = timeoutMs; !value && left > 0; left = deadline - System.currentTimeMillis()) {
            wait(left);
        }
        return value;
    }
}
