/*
 * Holds one snapshot of an API rate limit (call quota, calls left and reset time in epoch
 * milliseconds) and formats it for display. The values are fixed at construction; only the
 * time-relative methods read the clock.
 */
package com.mirotro.datapipeline.twitter;

import com.mirotro.datapipeline.internal.lang.Interval;
import com.mirotro.datapipeline.internal.lang.Moment;

import twitter4j.RateLimitStatus;

public class TwitterRateLimit {

	private final int limit;
	private final int limitRemaining;
	private final long limitResetTime;
	
	public TwitterRateLimit(RateLimitStatus rateLimitStatus) {
		super();
		// Without a status, the snapshot assumes 100 of 100 calls left and a reset fifteen minutes
		// after construction.
		if (rateLimitStatus == null) {
			this.limit = 100;
			this.limitRemaining = 100;
			this.limitResetTime = System.currentTimeMillis() + 15 * 60 * 1000; // fifteen minutes from now
		} else {
			this.limit = rateLimitStatus.getLimit();
			this.limitRemaining = rateLimitStatus.getRemaining();
			// The status gives seconds; multiplying by 1000L in long arithmetic gives epoch
			// milliseconds.
			this.limitResetTime = rateLimitStatus.getResetTimeInSeconds() * 1000L;
		}
	}

	private static long truncateToSeconds(long milliseconds) {
		// Drops the sub-second part: 12,345 ms becomes 12,000 ms.
		return (milliseconds / 1000) * 1000;
	}
	
	public Interval getResetInterval() {
		final long millis = truncateToSeconds(getLimitResetTimeRemaining());
		return Interval.parseInterval(millis, "milliseconds");
	}
	
	public int getLimit() {
		return limit;
	}

	public int getLimitRemaining() {
		return limitRemaining;
	}

	public long getLimitResetTime() {
		return limitResetTime;
	}
	
	public long getLimitResetTimeRemaining() {
		final long milliseconds = limitResetTime - System.currentTimeMillis();
		// A reset time already passed counts as zero remaining rather than a negative value.
		if (milliseconds < 0L) {
			return 0L;
		}
		return milliseconds;
	}
	
	public int getPercentage() {
		// Integer division rounds down: 37 of 180 calls left gives 3700 / 180 = 20.
		return (limitRemaining * 100) / limit;
	}

	public String getRemainingCallString() {
		return getPercentage() + "% API calls remaining";
	}
	
	public String getResetTimeString() {
		return "Reset in " + getResetInterval();
	}
	
	@Override
	public String toString() {
		Interval resetInterval = getResetInterval();
		String s = limitRemaining + " of " + limit + " API calls remaining; limit resets in " + resetInterval;
		// The reset moment is added only for intervals with a non-zero millisecond or month part.
		if (resetInterval.getMillisecondPart() != 0 || resetInterval.getMonthPart() != 0) {
			s += " at " + new Moment(System.currentTimeMillis()).add(resetInterval);
		}
		return s;
	}
}
