/*
 * Gives a reader that wraps another DataReader the same Twitter support a standalone reader has.
 * That support is a provider that owns the API client, policies for exhausted rate limits and for
 * entity expansion, a converter, and a cached rate limit for one resource and endpoint key. open
 * loads that limit from the provider before any read, so opening makes an API call. Subclasses
 * update the cache from responses through setRateLimit and read it through getRateLimit. When no
 * calls remain, they call onRateLimitExceeded to learn from the policy whether to retry.
 */
package com.mirotro.datapipeline.twitter;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.ProxyReader;
import com.mirotro.datapipeline.core.Record;

import twitter4j.RateLimitStatus;
import twitter4j.TwitterResponse;

public abstract class TwitterProxyReader extends ProxyReader {
	protected static final Record EOF = new Record();

	private final TwitterProvider provider;
	/**
	 * Consulted by onRateLimitExceeded; the default FAIL can be replaced only through
	 * setApiLimitPolicy, which refuses null.
	 */
	private IApiLimitPolicy apiLimitPolicy = ApiLimitPolicy.FAIL;
	private IEntityExpansionPolicy entityExpansionPolicy = EntityExpansionPolicy.TO_STRING;
	private ITwitterConverter converter = ITwitterConverter.DEFAULT;
	/**
	 * Resource and endpoint key that reloadRateLimit uses to pick this reader's entry from the
	 * provider's status query.
	 */
	private final String rateLimitResource;
	private final String rateLimitKey;

	/**
	 * Cached limit; null makes the next getRateLimit call reload it from the provider.
	 */
	private TwitterRateLimit rateLimit;
	/**
	 * Set by onRateLimitExceeded and cleared by subclasses through setRateLimitExceeded.
	 */
	private boolean rateLimitExceeded;

	public TwitterProxyReader(String rateLimitResource, String rateLimitKey, TwitterProvider provider,
			DataReader proxyReader) {
		super(proxyReader);
		this.rateLimitResource = rateLimitResource;
		this.rateLimitKey = rateLimitKey;
		this.provider = provider;
	}

	public TwitterProxyReader(String rateLimitResource, String rateLimitKey, String consumerKey, String consumerSecret,
			DataReader proxyReader) {
		super(proxyReader);
		this.rateLimitResource = rateLimitResource;
		this.rateLimitKey = rateLimitKey;
		this.provider = new TwitterProvider(consumerKey, consumerSecret);
	}

	public TwitterProxyReader(String rateLimitResource, String rateLimitKey, String consumerKey, String consumerSecret,
			String accessToken, String accessTokenSecret, DataReader proxyReader) {
		super(proxyReader);
		this.rateLimitResource = rateLimitResource;
		this.rateLimitKey = rateLimitKey;
		// Each credential constructor creates its own provider, so readers built this way do not
		// share a client.
		this.provider = new TwitterProvider(consumerKey, consumerSecret, accessToken, accessTokenSecret);
	}

	@Override
	public void open() throws DataException {
		super.open();
		// Runs after the wrapped reader is opened, so a failed rate-limit query surfaces from open
		// itself.
		reloadRateLimit();
	}
	
	public TwitterProvider getProvider() {
		return provider;
	}
	
	public IApiLimitPolicy getApiLimitPolicy() {
		return apiLimitPolicy;
	}

	public TwitterProxyReader setApiLimitPolicy(IApiLimitPolicy apiLimitPolicy) {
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
	 * The limit handed to the policy is the cached one, reloaded only if nothing is cached. The
	 * policy's answer is returned, with true meaning the caller should try again.
	 */
	protected boolean onRateLimitExceeded() {
		rateLimitExceeded = true;
		return getApiLimitPolicy().onLimitExceeded(getRateLimit()) ;
	}
	
	protected TwitterProxyReader setRateLimitExceeded(boolean rateLimitExceeded) {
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
	
	public TwitterProxyReader setRateLimit(TwitterResponse response) {
		// A response without rate-limit data leaves the cached limit as it is, whereas the
		// RateLimitStatus overload below clears it on null.
		if (response != null) {
			RateLimitStatus rateLimitStatus = response.getRateLimitStatus();
			if (rateLimitStatus != null) {
				setRateLimit(rateLimitStatus);
			}
		}
		return this;
	}
	
	public synchronized TwitterProxyReader setRateLimit(RateLimitStatus rateLimitStatus) {
		if (rateLimitStatus != null) {
			this.rateLimit = new TwitterRateLimit(rateLimitStatus);
		} else {
			// Clearing makes the next getRateLimit call ask the provider again.
			this.rateLimit = null;
		}
		return this;
	}

	public final void reloadRateLimit() {
		// Each call goes to the API through the provider and replaces the cached limit, whatever
		// it held.
		rateLimit = getProvider().getRateLimit(rateLimitResource, rateLimitKey);
	}
	
	public IEntityExpansionPolicy getEntityExpansionPolicy() {
		return entityExpansionPolicy;
	}

	public TwitterProxyReader setEntityExpansionPolicy(IEntityExpansionPolicy entityExpansionPolicy) {
		if (entityExpansionPolicy == null) {
			throw new IllegalArgumentException("entityExpansionPolicy must not be null");
		}
		this.entityExpansionPolicy = entityExpansionPolicy;
		return this;
	}
	
	public ITwitterConverter getConverter() {
		return converter;
	}

	public TwitterProxyReader setConverter(ITwitterConverter converter) {
		// Unlike the two policy setters, this one accepts null.
		this.converter = converter;
		return this;
	}

	@Override
	public DataException addExceptionProperties(DataException exception) {
		exception = super.addExceptionProperties(exception);
		// The provider's properties follow the base reader's; this reader's own follow, each keyed
		// by the reader's name.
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
