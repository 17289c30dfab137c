package com.mirotro.datapipeline.twitter;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.internal.lang.Util;

import twitter4j.TwitterFactory;
import twitter4j.TwitterStream;
import twitter4j.TwitterStreamFactory;
import twitter4j.auth.OAuth2Token;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Builds one TwitterStream lazily and keeps it until close(). It uses user auth when an access
 * token is given and app-only auth otherwise.
 */
public class TwitterStreamProvider {
    
    protected final String consumerKey, consumerSecret, accessToken, accessTokenSecret;
    /**
     * Exposed through getConfig() so callers can add settings. Only changes made before the stream
     * is built take effect.
     */
    private final ConfigurationBuilder config = new ConfigurationBuilder();
    private String httpProxyHost;
    private Integer httpProxyPort;
    private TwitterStream twitterStream;
    private TwitterStreamFactory factory;

    public TwitterStreamProvider(String consumerKey, String consumerSecret) {
        super();
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.accessToken = null;
        this.accessTokenSecret = null;
    }

    public TwitterStreamProvider(String consumerKey, String consumerSecret, String accessToken, String accessTokenSecret) {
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

    public TwitterStreamProvider setHttpProxyHost(String httpProxyHost) {
        this.httpProxyHost = httpProxyHost;
        return this;
    }

    public Integer getHttpProxyPort() {
        return httpProxyPort;
    }

    public TwitterStreamProvider setHttpProxyPort(Integer httpProxyPort) {
        this.httpProxyPort = httpProxyPort;
        return this;
    }

    /**
     * Does nothing; the stream is created on the first getTwitterStream() call.
     */
    public void open(String readerName, String tableName) throws DataException {
    }

    public void close() throws DataException {
        if (twitterStream != null) {
            twitterStream.shutdown();
            twitterStream.cleanUp();
            // Clearing the field lets a later getTwitterStream() make a new stream with the same
            // settings, from the factory built the first time.
            twitterStream = null;
        }
    }

    protected TwitterStream getTwitterStream() {
        if (twitterStream != null) {
            return twitterStream;
        }
        // Unless the access token is non-empty, app-only auth is used. The builder builds only
        // once, so a stream made again after close() comes from the factory made the first time.
        twitterStream = factory != null ? factory.getInstance()
                : Util.isNotEmpty(accessToken) ? buildUserStream() : buildAppOnlyStream();
        return twitterStream;
    }
    
    private TwitterStream buildUserStream() {
        // Proxy settings are applied only when set, so otherwise the builder's defaults stay in
        // place.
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
        config.setTweetModeExtended(true);  // this allows to get entire text (so-called extended length tweets)
        factory = new TwitterStreamFactory(config.build());
        twitterStream = factory.getInstance();
        return twitterStream;
    }

    private TwitterStream buildAppOnlyStream() {
        // Fetched first, over the network, because its type and value go into the stream
        // configuration below.
        OAuth2Token token = fetchOAuth2Token();
        
        if (Util.isNotEmpty(httpProxyHost)) {
            config.setHttpProxyHost(httpProxyHost);
        }
        if (httpProxyPort != null) {
            config.setHttpProxyPort(httpProxyPort);
        }
        
        config.setApplicationOnlyAuthEnabled(true);
        config.setOAuthConsumerKey(consumerKey);
        config.setOAuthConsumerSecret(consumerSecret);
        config.setOAuth2TokenType(token.getTokenType());
        config.setOAuth2AccessToken(token.getAccessToken());
        config.setTweetModeExtended(true);  // this allows to get entire text (so-called extended length tweets)
        
        factory = new TwitterStreamFactory(config.build());
        return factory.getInstance();
    }
    
    private OAuth2Token fetchOAuth2Token() {
        try {
            // Uses its own builder, so settings in config do not apply to this request; only the
            // proxy is copied in.
            ConfigurationBuilder cb = new ConfigurationBuilder();
            if (Util.isNotEmpty(httpProxyHost)) {
                cb.setHttpProxyHost(httpProxyHost);
            }
            if (httpProxyPort != null) {
                cb.setHttpProxyPort(httpProxyPort);
            }
            cb.setApplicationOnlyAuthEnabled(true);
            cb.setOAuthConsumerKey(consumerKey);
            cb.setOAuthConsumerSecret(consumerSecret);
            cb.setTweetModeExtended(true);  // this allows to get entire text (so-called extended length tweets)
            return new TwitterFactory(cb.build()).getInstance().getOAuth2Token(); 
        } catch (Throwable e) {
            throw DataException.wrap(e);
        }
    }

    public DataException addExceptionProperties(DataException e) {
        return e;
    }
    
}
