/*
 * Turns a cursored Twitter endpoint into a reader that yields one record at a time. When a
 * readImpl call finds the buffer empty while more pages remain, it checks the calls left and
 * fetches one page through getPageImpl. It then moves the cursor in the chosen direction, buffers
 * the page's entities through addPageToBuffer and caches the rate limit the response carried. It
 * finally removes one buffered entity and converts it with copyToRecord. open must run before
 * reading, because it sets the cursor from the starting offset and clears the buffer and the end
 * flag.
 */
package com.mirotro.datapipeline.twitter;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Record;

import java.util.LinkedList;

import twitter4j.CursorSupport;
import twitter4j.TwitterException;
import twitter4j.TwitterResponse;

public abstract class TwitterPageableReader<E, C extends TwitterResponse & CursorSupport> extends TwitterReader {

	/**
	 * Cursor value passed for the first page, and the default starting offset.
	 */
	public static final int FIRST_PAGE = -1;

	public enum Direction {
		FORWARD, // use the next cursor to move thru the pages
		BACKWARD, // use the previous cursor to move thru the pages
	}
	
	/**
	 * Entities of the last fetched page not yet returned; a new page is fetched only once this is
	 * empty.
	 */
	private final LinkedList<E> buffer = new LinkedList<E>();
	private final int pageSize;
	private long startingOffset = FIRST_PAGE;
	/**
	 * Cursor of the next page to fetch: set from startingOffset by open, then replaced by the
	 * response's next or previous cursor after each fetch.
	 */
	private long page;
	private Direction direction = Direction.FORWARD; 
	/**
	 * Becomes false once a response reports no page in the current direction; from then on reads
	 * only drain the buffer.
	 */
	private boolean hasMoreResults = true;

	public TwitterPageableReader(String rateLimitResource, String rateLimitKey, TwitterProvider provider,
			int pageSize) {
		super(rateLimitResource, rateLimitKey, provider);
		this.pageSize = pageSize;
	}

	public TwitterPageableReader(String rateLimitResource, String rateLimitKey, String consumerKey,
			String consumerSecret, int pageSize) {
		super(rateLimitResource, rateLimitKey, consumerKey, consumerSecret);
		this.pageSize = pageSize;
	}

	public TwitterPageableReader(String rateLimitResource, String rateLimitKey, String consumerKey,
			String consumerSecret, String accessToken, String accessTokenSecret, int pageSize) {
		super(rateLimitResource, rateLimitKey, consumerKey, consumerSecret, accessToken, accessTokenSecret);
		this.pageSize = pageSize;
	}

	public int getPageSize() {
		return pageSize;
	}
	
	public long getStartingOffset() {
		return startingOffset;
	}
	
	/**
	 * Read only by open, so a new offset takes effect at the next open.
	 */
	public TwitterPageableReader<E, C> setStartingOffset(long startingPage) {
		this.startingOffset = startingPage;
		return this;
	}
	
	public long getPage() {
		return page;
	}
	
	public Direction getDirection() {
		return direction;
	}
	
	public TwitterPageableReader<E, C> setDirection(Direction direction) {
		this.direction = direction;
		return this;
	}
	
	@Override
	public TwitterPageableReader<E, C> setApiLimitPolicy(IApiLimitPolicy apiLimitPolicy) {
		super.setApiLimitPolicy(apiLimitPolicy);
		return this;
	}

	@Override
	public void open() throws DataException {
		super.open();
		// The cursor, hasMoreResults and the buffer start over, so a reopened reader reads again.
		this.page = this.startingOffset;
		this.hasMoreResults = true;
		buffer.clear();
	}
	
	protected abstract C getPageImpl(long page, int pageSize) throws Throwable;
	protected abstract void addPageToBuffer(C page, LinkedList<E> buffer) throws Throwable;
	protected abstract void copyToRecord(E entity, Record record, IEntityExpansionPolicy entityExpansionPolicy)
			throws Throwable;
	
	@Override
	protected Record readImpl() throws Throwable {
		try {
			// Cleared at the start of every read, so isRateLimitExceeded reflects only the latest
			// read.
			setRateLimitExceeded(false);
			if (hasMoreResults && buffer.isEmpty()) {
				// The cached limit is refreshed first if its reset time has passed. With no calls
				// left, the policy decides whether to retry the whole read or to end it with null.
				if (getRateLimit(true).getLimitRemaining() == 0) {
					if (onRateLimitExceeded()) {
						return readImpl(); // try again
					} else {
						return null;
					}
				}
				
				final C page = getPageImpl(this.page, this.pageSize);
				// Example going forward from -1: a response with next cursor 123 and hasNext true
				// leaves page at 123 and hasMoreResults true. On the last page hasNext is false,
				// so no further fetch happens.
				if (this.direction == Direction.FORWARD) {
					this.page = page.getNextCursor();
					hasMoreResults = page.hasNext();
				} else {
					this.page = page.getPreviousCursor();
					hasMoreResults = page.hasPrevious();
				}
				
				addPageToBuffer(page, buffer);

				// The limit carried by this response replaces the cached one, so the next
				// empty-buffer check sees the count left after this call.
				setRateLimit(page);
			}

			// The buffer is still empty after the fetch step once the last page has been drained,
			// or when a fetched page brought no entities; either way the read returns null.
			if (buffer.isEmpty()) {
				return null;
			}

			Record record = new Record();
			copyToRecord(buffer.remove(), record, getEntityExpansionPolicy());
			return record;
		} catch (TwitterException e) {
			// TwitterException carries rate-limit data of its own, which replaces the cached
			// limit. If it shows no calls left, the policy chooses between retry and end; any
			// other Twitter error is rethrown.
			setRateLimit(e);
			if (getRateLimit().getLimitRemaining() == 0) {
				if (onRateLimitExceeded()) {
					return readImpl(); // try again
				} else {
					return null;
				}
			}
			throw e;
		}
	}

	@Override
	public DataException addExceptionProperties(DataException exception) {
		exception = super.addExceptionProperties(exception);
		exception.set(name + ".buffer.size", buffer.size());
		exception.set(name + ".pageSize", pageSize);
		exception.set(name + ".startingPage", startingOffset);
		exception.set(name + ".page", page);
		exception.set(name + ".direction", direction);
		exception.set(name + ".hasMoreResults", hasMoreResults);
		return exception;
	}

}
