/*
 * Gives three fixed responses to an exceeded rate limit: STOP returns false, FAIL throws a
 * DataException carrying the limit, and WAIT blocks and then returns true.
 */
package com.mirotro.datapipeline.twitter;

import com.mirotro.datapipeline.core.DataException;

public enum ApiLimitPolicy implements IApiLimitPolicy {
	STOP {
		@Override
		public final boolean onLimitExceeded(TwitterRateLimit rateLimit) {
			return false;
		}
	},

	FAIL {
		@Override
		public final boolean onLimitExceeded(TwitterRateLimit rateLimit) {
			throw new DataException("Too many API calls").set("rateLimit", rateLimit);
		}
	},

	WAIT {
		@Override
		public final boolean onLimitExceeded(TwitterRateLimit rateLimit) {
			try {
				// Sleeps for the remaining reset time, read as milliseconds, plus 2000. An
				// interrupt or a negative total surfaces as a wrapped DataException.
				Thread.sleep(rateLimit.getLimitResetTimeRemaining() + 2000L);
				return true;
			} catch (Throwable e) {
				throw DataException.wrap(e);
			}
		}
	}
}
