package com.mirotro.datapipeline.retry;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataWriter;
import com.mirotro.datapipeline.core.ProxyWriter;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.internal.lang.Interval;

/**
 * Facilitates retry attempts when writer breaks with exception. Wait time
 * between retries gets adjusted based on the configured retry strategy.
 * <p>
 * Note: <code>RetryingWriter</code> should not be enclosed by other writer (like
 * <code>BufferingWriter</code>) after retries have occurred. Once <code>
 * RetryingWriter</code> is created it is good practice to make it the last
 * writer in chain.
 */
public class RetryingWriter extends ProxyWriter {

	private IRetryStrategy strategy = RetryStrategy.EXPONENTIAL_BACKOFF;

	private int maxRetryCount = 5;
	private long maxErrorCount = Long.MAX_VALUE - 1;
	private long initialRetryDelay = 1000L;

	private long exceptionCount;
	private Throwable firstException;
	private Throwable lastException;

	private DataWriter discardWriter;
	private String discardReasonFieldName;

	/**
	 * @param writer
	 *            instance to be wrapped by this RetryingWriter.
	 */
	public RetryingWriter(DataWriter writer) {
		super(writer);
	}

	public int getMaxRetryCount() {
		return maxRetryCount;
	}

	/**
	 * Sets maximum number of retry attempts before giving up.
	 */
	public RetryingWriter setMaxRetryCount(int maxRetryCount) {
		assertNotOpened();
		this.maxRetryCount = maxRetryCount;
		return this;
	}

	public long getMaxErrorCount() {
		return maxErrorCount;
	}

	/**
	 * Sets maximum number of errors (per average one or more retry attempts) to
	 * tolerate for this writer.
	 */
	public RetryingWriter setMaxErrorCount(long maxErrorCount) {
		assertNotOpened();
		this.maxErrorCount = maxErrorCount;
		return this;
	}

	public long getInitialRetryDelay() {
		return initialRetryDelay;
	}

	/**
	 * Sets initial retry delay in milliseconds. If exception happens an initial
	 * retry delay value indicates the sleep period before next retry attempt.
	 * It gets adjusted further based on configured {@link RetryStrategy}.
	 */
	public RetryingWriter setInitialRetryDelay(long initialRetryDelay) {
		assertNotOpened();
		this.initialRetryDelay = initialRetryDelay;
		return this;
	}

	public IRetryStrategy getStrategy() {
		return strategy;
	}

	/**
	 * Sets the retry strategy.
	 * 
	 * @see RetryStrategy
	 */
	public RetryingWriter setStrategy(IRetryStrategy strategy) {
		assertNotOpened();
		if (strategy == null) {
			throw exception("strategy is null");
		}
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

	/**
	 * If discard writer is specified, every record which caused exception will
	 * be written to the writer. So it is possible to continue streaming of the
	 * data even when some bad records exist.
	 * 
	 * @see DataWriter
	 */
	public DataWriter getDiscardWriter() {
		return discardWriter;
	}

	public RetryingWriter setDiscardWriter(DataWriter discardWriter) {
		assertNotOpened();
		this.discardWriter = discardWriter;
		return this;
	}

	public String getDiscardReasonFieldName() {
		return discardReasonFieldName;
	}

	/**
	 * If this field name is set, record written to discard writer will contain
	 * the exception text from last retry as a field.
	 */
	public RetryingWriter setDiscardReasonFieldName(String discardReasonFieldName) {
		assertNotOpened();
		this.discardReasonFieldName = discardReasonFieldName;
		return this;
	}

	@Override
	public void open() throws DataException {
		super.open();
		if (discardWriter != null) {
			discardWriter.open();
		}
	}

	@Override
	public void close() throws DataException {
		if (discardWriter != null) {
			discardWriter.close();
		}
		super.close();
	}

	@Override
	protected void writeImpl(Record record) throws Throwable {
        firstException = null;
        lastException = null;
        for (int retryCount = 0; retryCount <= maxRetryCount; retryCount++) {
            if (retryCount > 0) {
                final long delay = strategy.getRetryDelay(retryCount - 1, initialRetryDelay);
                log.debug("retry " + getNestedWriter() + " - " + retryCount + " - waiting "
                        + new Interval(delay, 0).toFormattedString(true) + "...", lastException);
                Thread.sleep(delay);
            }

			try {
				super.writeImpl(record);
				return;

			} catch (Throwable t) {
				if (firstException == null) {
					firstException = t;
				}
				lastException = t;
				exceptionCount++;
                onFailure(record, t);
				if (DataException.wrap(t).isCauseInterruptedException()) {
					throw t;
				}
			}
		}
		throw lastException;
	}

	protected void onFailure(Record record, Throwable t) {
		if (discardWriter != null && record != null) {
            if (discardReasonFieldName != null) {
                record.setField(discardReasonFieldName, t.toString());
			}
			discardWriter.write(record);
		}

		if (exceptionCount > maxErrorCount) {
			throw exception("too many failures, cannot retry again", t);
		}
	}

	@Override
	public DataException addExceptionProperties(DataException exception) {
        exception.set("RetryingWriter.strategy", strategy);
        exception.set("RetryingWriter.initialRetryDelay", initialRetryDelay);
        exception.set("RetryingWriter.maxRetryCount", maxRetryCount);
        exception.set("RetryingWriter.maxErrorCount", maxErrorCount);
        exception.set("RetryingWriter.exceptionCount", exceptionCount);
        // Not set on the exception rethrown on giving up itself, whose toString would never end.
        if (firstException != exception) {
            exception.set("RetryingWriter.firstException", firstException);
        }
        if (lastException != exception) {
            exception.set("RetryingWriter.lastException", lastException);
        }
        exception.set("RetryingWriter.discardWriter", discardWriter);
        exception.set("RetryingWriter.discardReasonFieldName", discardReasonFieldName);
		return super.addExceptionProperties(exception);
	}

}
