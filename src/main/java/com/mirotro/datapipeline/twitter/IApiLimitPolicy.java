package com.mirotro.datapipeline.twitter;

/**
 * Decides what a Twitter reader does when no API calls remain.
 */
public interface IApiLimitPolicy {

	/**
	 * True retries the call, false stops reading; may throw an unchecked exception instead.
	 */
	public abstract boolean onLimitExceeded(TwitterRateLimit rateLimit);

}
