package com.mirotro.datapipeline.retry;

import com.mirotro.datapipeline.core.DataException;

/**
 * Implements built-in retry strategies.
 */
public enum RetryStrategy implements IRetryStrategy {

    /**
     * Keeps the new delay time constant and independent of the number of retry
     * attempts.
     */
    CONSTANT_BACKOFF {
        @Override
        protected final long getRetryDelayImpl(int retryCount, long initialDelay) {
            return initialDelay;
        }
    },

    /**
     * Increases retry delay linearly with each new retry.
     */
    LINEAR_BACKOFF {
        @Override
        protected final long getRetryDelayImpl(int retryCount, long initialDelay) {
            return (1 + retryCount) * initialDelay;
        }
    },

    /**
     * Increases retry delay exponentially with each new retry.
     */
    EXPONENTIAL_BACKOFF {
        @Override
        protected final long getRetryDelayImpl(int retryCount, long initialDelay) {
            return initialDelay << retryCount;
        }
    },

    /**
     * Similar to Exponential Backoff with a random inclusion.
     */
    EXPONENTIAL_RANDOM_BACKOFF {
        @Override
        protected final long getRetryDelayImpl(int retryCount, long initialDelay) {
            long retryDelay = EXPONENTIAL_BACKOFF.getRetryDelay(retryCount, initialDelay);
            return (long) (retryDelay * Math.random());
        }
    };

    @Override
    public long getRetryDelay(int retryCount, long initialDelay) {
        if (retryCount < 0) {
            throw new DataException("retryCount is less than zero").set("retryCount", retryCount)
                    .set("initialDelay", initialDelay).set("strategy", this);

        } else if (initialDelay < 1) {
            throw new DataException("initialDelay is less than 1 millisecond").set("retryCount", retryCount)
                    .set("initialDelay", initialDelay).set("strategy", this);

        } else {
            return retryCount == 0 ? initialDelay : getRetryDelayImpl(retryCount, initialDelay);
        }
    }

    protected abstract long getRetryDelayImpl(int retryCount, long initialDelay);

}
