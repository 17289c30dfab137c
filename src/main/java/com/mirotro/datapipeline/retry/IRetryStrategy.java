package com.mirotro.datapipeline.retry;

/**
 * Retry delay calculation strategy. See {@link RetryStrategy}
 */
public interface IRetryStrategy {

    /**
     * Calculate new delay between retries.
     *
     * @param retryCount  number of previous retries.
     * @param initialDelay initial retry delay in milliseconds.
     * @return delay in milliseconds before the next retry occurs.
     */
    public long getRetryDelay(int retryCount, long initialDelay);

}
