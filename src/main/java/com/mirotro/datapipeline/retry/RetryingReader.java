package com.mirotro.datapipeline.retry;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.DataWriter;
import com.mirotro.datapipeline.core.ProxyReader;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.internal.lang.Interval;

/**
 * Facilitates retry attempts when reader breaks with exception. Wait time
 * between retries gets adjusted based on the configured retry strategy.
 * <p>
 * Note: <code>RetryingReader</code> should not be enclosed by other reader (like
 * <code>BufferingReader</code>) after retries have occurred. Once <code>
 * RetryingReader</code> is created good practice implies to make it the last
 * reader in chain.
 */
public class RetryingReader extends ProxyReader {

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
	 * Creates reader that tries to fetch a record from <code>reader</code>
	 * further on exception.
	 */
	public RetryingReader(DataReader reader) {
		super(reader);
	}

	public int getMaxRetryCount() {
		return maxRetryCount;
	}

	/**
	 * Sets maximum number of retry attempts before giving up.
	 */
	public RetryingReader setMaxRetryCount(int maxRetryCount) {
		assertNotOpened();
		this.maxRetryCount = maxRetryCount;
		return this;
	}

	public long getMaxErrorCount() {
		return maxErrorCount;
	}

	/**
	 * Sets maximum number of errors (per average one or more retry attempts) to
	 * tolerate for this reader.
	 */
	public RetryingReader setMaxErrorCount(long maxErrorCount) {
		assertNotOpened();
		this.maxErrorCount = maxErrorCount;
		return this;
	}

	public long getInitialRetryDelay() {
		return initialRetryDelay;
	}

	/**
	 * Sets initial retry delay in milliseconds. If exception happened, an
	 * initial retry delay value indicates the sleep period before next retry
	 * attempt. It gets adjusted further based on configured
	 * {@link RetryStrategy}.
	 */
	public RetryingReader setInitialRetryDelay(long initialRetryDelay) {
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
	public RetryingReader setStrategy(IRetryStrategy strategy) {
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

	public RetryingReader setDiscardWriter(DataWriter discardWriter) {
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
	public RetryingReader setDiscardReasonFieldName(String discardReasonFieldName) {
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
	protected Record readImpl() throws Throwable {
        firstException = null;
        lastException = null;
        for (int retryCount = 0; retryCount <= maxRetryCount; retryCount++) {
            if (retryCount > 0) {
                final long delay = strategy.getRetryDelay(retryCount - 1, initialRetryDelay);
                log.debug("retry " + getNestedReader() + " - " + retryCount + " - waiting "
                        + new Interval(delay, 0).toFormattedString(true) + "...", lastException);
                Thread.sleep(delay);
            }

			try {
				return super.readImpl();

			} catch (Throwable t) {
				if (firstException == null) {
					firstException = t;
				}
				lastException = t;
				exceptionCount++;
                onFailure(DataException.wrap(t).getRecord(), t);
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
        exception.set("RetryingReader.strategy", strategy);
        exception.set("RetryingReader.initialRetryDelay", initialRetryDelay);
        exception.set("RetryingReader.maxRetryCount", maxRetryCount);
        exception.set("RetryingReader.maxErrorCount", maxErrorCount);
        exception.set("RetryingReader.exceptionCount", exceptionCount);
        // Not set on the exception rethrown on giving up itself, whose toString would never end.
        if (firstException != exception) {
            exception.set("RetryingReader.firstException", firstException);
        }
        if (lastException != exception) {
            exception.set("RetryingReader.lastException", lastException);
        }
        exception.set("RetryingReader.discardWriter", discardWriter);
        exception.set("RetryingReader.discardReasonFieldName", discardReasonFieldName);
		return super.addExceptionProperties(exception);
	}

}
