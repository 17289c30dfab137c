/*
 * Base for readers that pull records from the Twitter API. It bundles a provider that owns the
 * client, policies for exhausted rate limits and for entity expansion, a converter, and a cached
 * rate limit for one resource and endpoint key. open loads that limit from the provider, so
 * opening makes an API call. Subclasses such as TwitterPageableReader update the cache from each
 * response through setRateLimit and read it through getRateLimit before fetching. They call
 * onRateLimitExceeded when no calls remain and retry or stop on its answer.
 */
package com.mirotro.datapipeline.twitter;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.Record;

import twitter4j.RateLimitStatus;
import twitter4j.TwitterResponse;

public abstract class TwitterReader extends DataReader {	
	protected static final Record EOF = new Record();

	private final TwitterProvider provider;
	/**
	 * Used only through onRateLimitExceeded; the default FAIL can be replaced only through
	 * setApiLimitPolicy, which refuses null.
	 */
	private IApiLimitPolicy apiLimitPolicy = ApiLimitPolicy.FAIL;
	private IEntityExpansionPolicy entityExpansionPolicy = EntityExpansionPolicy.TO_STRING;
	private ITwitterConverter converter = ITwitterConverter.DEFAULT;
	/**
	 * Resource and endpoint key that select this reader's entry from the provider's rate-limit
	 * status map.
	 */
	private final String rateLimitResource;
	private final String rateLimitKey;

	/**
	 * Cached limit; null makes the next getRateLimit call reload it from the provider.
	 */
	private TwitterRateLimit rateLimit;
	/**
	 * Set by onRateLimitExceeded; TwitterPageableReader clears it at the start of every read, so
	 * it reports whether the latest read hit the limit.
	 */
	private boolean rateLimitExceeded;

	public TwitterReader(String rateLimitResource, String rateLimitKey, TwitterProvider provider) {
		this.rateLimitResource = rateLimitResource;
		this.rateLimitKey = rateLimitKey;
		this.provider = provider;
	}

	public TwitterReader(String rateLimitResource, String rateLimitKey, String consumerKey, String consumerSecret) {
		this.rateLimitResource = rateLimitResource;
		this.rateLimitKey = rateLimitKey;
		this.provider = new TwitterProvider(consumerKey, consumerSecret);
	}

	public TwitterReader(String rateLimitResource, String rateLimitKey, String consumerKey, String consumerSecret,
			String accessToken, String accessTokenSecret) {
		this.rateLimitResource = rateLimitResource;
		this.rateLimitKey = rateLimitKey;
		// Each credential constructor creates its own provider, so readers built this way do not
		// share a client.
		this.provider = new TwitterProvider(consumerKey, consumerSecret, accessToken, accessTokenSecret);
	}

	@Override
	public void open() throws DataException {
		super.open();
		// The limit is loaded right after the base open, so a failed rate-limit query surfaces
		// from open.
		reloadRateLimit();
	}
	
	public TwitterProvider getProvider() {
		return provider;
	}
	
	public IApiLimitPolicy getApiLimitPolicy() {
		return apiLimitPolicy;
	}

	public TwitterReader setApiLimitPolicy(IApiLimitPolicy apiLimitPolicy) {
		if (apiLimitPolicy == null) {
			throw new IllegalArgumentException("apiLimitPolicy must not be null");
		}
		this.apiLimitPolicy = apiLimitPolicy;
		return this;
	}

	public final synchronized TwitterRateLimit getRateLimit() {
		return getRateLimit(false);
	}
	
	/**
	 * Passes the cached limit, reloaded only when none is cached, to the policy and returns its
	 * answer; true makes TwitterPageableReader run the read again.
	 */
	protected boolean onRateLimitExceeded() {
		rateLimitExceeded = true;
		return getApiLimitPolicy().onLimitExceeded(getRateLimit()) ;
	}
	
	protected TwitterReader setRateLimitExceeded(boolean rateLimitExceeded) {
		this.rateLimitExceeded = rateLimitExceeded;
		return this;
	}
	
	public boolean isRateLimitExceeded() {
		return rateLimitExceeded;
	}

	public final synchronized TwitterRateLimit getRateLimit(boolean refreshIfExpired) {
		if (rateLimit == null) {
			reloadRateLimit();
		} else if (refreshIfExpired && rateLimit.getLimitResetTime() < System.currentTimeMillis()) {
			reloadRateLimit();
		}
		return rateLimit;
	}
	
	public TwitterReader setRateLimit(TwitterResponse response) {
		// A response lacking rate-limit data keeps the cached limit, while the RateLimitStatus
		// overload below clears it on null.
		if (response != null) {
			RateLimitStatus rateLimitStatus = response.getRateLimitStatus();
			if (rateLimitStatus != null) {
				setRateLimit(rateLimitStatus);
			}
		}
		return this;
	}
	
	public synchronized TwitterReader setRateLimit(RateLimitStatus rateLimitStatus) {
		if (rateLimitStatus != null) {
			this.rateLimit = new TwitterRateLimit(rateLimitStatus);
		} else {
			// Clearing makes the next getRateLimit call fetch a fresh limit from the provider.
			this.rateLimit = null;
		}
		return this;
	}

	public final void reloadRateLimit() {
		// Each call queries the API through the provider and overwrites the cached limit.
		rateLimit = getProvider().getRateLimit(rateLimitResource, rateLimitKey);
	}
	
	public IEntityExpansionPolicy getEntityExpansionPolicy() {
		return entityExpansionPolicy;
	}

	public TwitterReader setEntityExpansionPolicy(IEntityExpansionPolicy entityExpansionPolicy) {
		if (entityExpansionPolicy == null) {
			throw new IllegalArgumentException("entityExpansionPolicy must not be null");
		}
		this.entityExpansionPolicy = entityExpansionPolicy;
		return this;
	}
	
	public ITwitterConverter getConverter() {
		return converter;
	}

	public TwitterReader setConverter(ITwitterConverter converter) {
		// Unlike the two policy setters, this one accepts null.
		this.converter = converter;
		return this;
	}

	@Override
	public DataException addExceptionProperties(DataException exception) {
		exception = super.addExceptionProperties(exception);
		// The provider's properties come after the base reader's; this reader's own follow, each
		// keyed by the reader's name.
		if (provider != null) {
			provider.addExceptionProperties(exception);
		}
		exception.set(name + ".apiLimitPolicy", apiLimitPolicy);
		exception.set(name + ".entityExpansionPolicy", entityExpansionPolicy);
		exception.set(name + ".converter", converter);
		exception.set(name + ".rateLimitResource", rateLimitResource);
		exception.set(name + ".rateLimitKey", rateLimitKey);
		exception.set(name + ".rateLimitExceeded", rateLimitExceeded);
		return exception;
	}
	
}
