/*
 * Builds and holds the twitter4j client that readers use, and answers rate-limit queries through
 * it. The first getTwitter call chooses user authentication when an access token is present and
 * application-only authentication otherwise. It builds the client from the shared
 * ConfigurationBuilder and keeps it for every later call. Proxy settings, and anything added
 * through getConfig, take effect only if made before that first call.
 */
package com.mirotro.datapipeline.twitter;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.internal.lang.Util;

import java.util.Map;

import twitter4j.RateLimitStatus;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.OAuth2Token;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterProvider {
	
	protected final String consumerKey;
	protected final String consumerSecret;
	protected final String accessToken;
	protected final String accessTokenSecret;
	/**
	 * Builder the client is built from. Callers may add settings through getConfig, and the create
	 * methods write the proxy and credential settings into it.
	 */
	private final ConfigurationBuilder config = new ConfigurationBuilder();
	private String httpProxyHost;
	private Integer httpProxyPort;
	
	/**
	 * Built lazily by getTwitter and then reused; it stays null until the first API call.
	 */
	private Twitter twitter;

	public TwitterProvider(String consumerKey, String consumerSecret) {
		super();
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.accessToken = null;
		this.accessTokenSecret = null;
	}
	
	public TwitterProvider(String consumerKey, String consumerSecret, String accessToken, String accessTokenSecret) {
		super();
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.accessToken = accessToken;
		this.accessTokenSecret = accessTokenSecret;
	}
	
	public ConfigurationBuilder getConfig() {
		return config;
	}
	
	public String getHttpProxyHost() {
		return httpProxyHost;
	}

	public TwitterProvider setHttpProxyHost(String httpProxyHost) {
		this.httpProxyHost = httpProxyHost;
		return this;
	}

	public Integer getHttpProxyPort() {
		return httpProxyPort;
	}

	public TwitterProvider setHttpProxyPort(Integer httpProxyPort) {
		this.httpProxyPort = httpProxyPort;
		return this;
	}

	protected Twitter getTwitter() {
		if (twitter == null) {
			// Only a non-empty access token, as Util.isNotEmpty judges it, selects user
			// authentication; otherwise the client uses application-only access with a bearer
			// token.
			if (Util.isNotEmpty(accessToken)) {
				twitter = createUserAuthTwitter();
			} else {
				twitter = createAppOnlyTwitter();
			}
		}
		return twitter;
	}
	
	public void mute(String screenName) {
		try {
			getTwitter().createMute(screenName);
		} catch (Throwable e) {
			// Any failure, checked or not, reaches the caller wrapped as a DataException.
			throw DataException.wrap(e);
		}
	}
	
	private Twitter createUserAuthTwitter() {
		if (Util.isNotEmpty(httpProxyHost)) {
			config.setHttpProxyHost(httpProxyHost);
		}
		if (httpProxyPort != null) {
			config.setHttpProxyPort(httpProxyPort);
		}
		config.setOAuthConsumerKey(consumerKey);
		config.setOAuthConsumerSecret(consumerSecret);
		config.setOAuthAccessToken(accessToken);
		config.setOAuthAccessTokenSecret(accessTokenSecret);
		// Extended tweet mode is set on both kinds of client, so statuses come back with their
		// full text.
		config.setTweetModeExtended(true);
		final TwitterFactory tf = new TwitterFactory(config.build());
		return tf.getInstance();
	}
	
	private Twitter createAppOnlyTwitter() {
		// The bearer token is fetched first, through its own configuration holding only the
		// consumer key and secret and the proxy.
		final OAuth2Token token = fetchOAuth2Token();

		if (Util.isNotEmpty(httpProxyHost)) {
			config.setHttpProxyHost(httpProxyHost);
		}
		if (httpProxyPort != null) {
			config.setHttpProxyPort(httpProxyPort);
		}
		config.setApplicationOnlyAuthEnabled(true);
		config.setOAuthConsumerKey(consumerKey);
		config.setOAuthConsumerSecret(consumerSecret);
		// The bearer token obtained above is installed here, so the built client authenticates
		// with it.
		config.setOAuth2TokenType(token.getTokenType());
		config.setOAuth2AccessToken(token.getAccessToken());
		config.setTweetModeExtended(true);
		final TwitterFactory tf = new TwitterFactory(config.build());
		return tf.getInstance();
	}

	private OAuth2Token fetchOAuth2Token() {
		try {
			final ConfigurationBuilder config = new ConfigurationBuilder();
			if (Util.isNotEmpty(httpProxyHost)) {
				config.setHttpProxyHost(httpProxyHost);
			}
			if (httpProxyPort != null) {
				config.setHttpProxyPort(httpProxyPort);
			}
			config.setApplicationOnlyAuthEnabled(true);
			config.setOAuthConsumerKey(consumerKey);
			config.setOAuthConsumerSecret(consumerSecret);
			config.setTweetModeExtended(true);
			final TwitterFactory tf = new TwitterFactory(config.build());
			final Twitter twitter = tf.getInstance();
			// This client is used only to request the bearer token and is not kept.
			return twitter.getOAuth2Token();
		} catch (Throwable e) {
			throw DataException.wrap(e);
		}
	}
	
	public TwitterRateLimit getRateLimit(String rateLimitResource, final String rateLimitKey) {
		try {
			// One call returns the statuses of every endpoint in the resource; the key then picks
			// one endpoint, for example resource "lists" with key "/lists/ownerships".
			Map<String, RateLimitStatus> rateLimitStatusMap = getTwitter().getRateLimitStatus(rateLimitResource);
			RateLimitStatus rateLimitStatus = rateLimitStatusMap.get(rateLimitKey);
			// A key missing from the map yields null here, and TwitterRateLimit then assumes 100
			// of 100 calls left with a reset fifteen minutes away.
			return new TwitterRateLimit(rateLimitStatus);
		} catch (Throwable e) {
			// The resource and key are attached so that a failed query shows which limit was asked
			// for.
			throw DataException.wrap(e)
					.set("rateLimitResource", rateLimitResource)
					.set("rateLimitKey", rateLimitKey);
		}
	}
	
	public DataException addExceptionProperties(DataException exception) {
		// Returns the exception as given; the readers call this so the provider can contribute
		// properties, and it currently adds none.
		return exception;
	}

}
