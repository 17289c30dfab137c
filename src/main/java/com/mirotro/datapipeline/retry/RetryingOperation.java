package com.mirotro.datapipeline.retry;

import com.mirotro.datapipeline.core.DataEndpoint;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.internal.lang.Interval;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * Base class that can be used to recall/retry any operation interrupted by
 * exception. Wait time between retries gets adjusted based on the configured
 * retry strategy.
 * 
 * <pre>
 * new RetryingOperation&lt;Connection&gt;().setStrategy(RetryStrategy.CONSTANT_BACKOFF).setMaxRetryCount(5)
 * 		.setInitialRetryDelay(500L).setMaxErrorCount(Long.MAX_VALUE).call(new Callable&lt;Connection&gt;() {
 * ...
 * });
 * </pre>
 */

public class RetryingOperation<T> {

    private IRetryStrategy strategy = RetryStrategy.EXPONENTIAL_BACKOFF;

    private int maxRetryCount = 5;
    private long maxErrorCount = Long.MAX_VALUE - 1;
    private long initialRetryDelay = 1000L;

    private long exceptionCount;
    private Throwable firstException;
    private Throwable lastException;

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    /**
     * Sets maximum number of retry attempts before giving up.
     */
    public RetryingOperation<T> setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
        return this;
    }

    public long getMaxErrorCount() {
        return maxErrorCount;
    }

    /**
     * Sets maximum number of errors (per average one or more retry attempts) to
     * tolerate for this operation.
     */
    public RetryingOperation<T> setMaxErrorCount(long maxErrorCount) {
        this.maxErrorCount = maxErrorCount;
        return this;
    }

    public long getInitialRetryDelay() {
        return initialRetryDelay;
    }

    /**
     * Sets initial retry delay in milliseconds. If exception happens an initial
     * retry delay value indicates the sleep period before the next retry. It
     * gets adjusted further based on the configured {@link RetryStrategy}.
     */
    public RetryingOperation<T> setInitialRetryDelay(long initialRetryDelay) {
        this.initialRetryDelay = initialRetryDelay;
        return this;
    }

    public IRetryStrategy getStrategy() {
        return strategy;
    }

    /**
     * Sets the retry strategy. See {@link RetryStrategy}
     */
    public RetryingOperation<T> setStrategy(IRetryStrategy strategy) {
        this.strategy = strategy;
        return this;
    }

    public long getExceptionCount() {
        return exceptionCount;
    }

    public Throwable getFirstException() {
        return firstException;
    }

    public Throwable getLastException() {
        return lastException;
    }

    public void run(Runnable runnable) throws Throwable {
        call(Executors.callable(runnable, null));
    }

    public T call(Callable<T> callable) throws Throwable {
        firstException = null;
        lastException = null;
        for (int retryCount = 0; retryCount <= maxRetryCount; retryCount++) {
            if (retryCount > 0) {
                final long delay = strategy.getRetryDelay(retryCount - 1, initialRetryDelay);
                DataEndpoint.log.error("retry " + callable + " - " + retryCount + " - waiting "
                        + new Interval(delay, 0).toFormattedString(true) + "...", lastException);
                Thread.sleep(delay);
            }

            try {
                return callable.call();

            } catch (Throwable t) {
                if (firstException == null) {
                    firstException = t;
                }
                lastException = t;
                exceptionCount++;
                onFailure(t);
                if (DataException.wrap(t).isCauseInterruptedException()) {
                    throw t;
                }
            }
        }
        throw lastException;
    }

    protected void onFailure(Throwable e) throws Throwable {
        if (exceptionCount > maxErrorCount) {
            throw new RuntimeException("too many failures, cannot retry again", e);
        }
    }

}
