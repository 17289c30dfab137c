/*
 * Base class for writers that send data to Twitter. It holds a provider, either supplied or built
 * from the given credentials, and three settings that subclasses read through getters: an API
 * limit policy, an entity expansion policy and a converter. Their defaults are FAIL, TO_STRING and
 * DEFAULT. addExceptionProperties attaches the provider and all three settings to errors.
 */
package com.mirotro.datapipeline.twitter;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataWriter;
import com.mirotro.datapipeline.core.Record;

public abstract class TwitterWriter extends DataWriter {
    
    /**
     * A single shared empty Record that subclasses can use as an end marker.
     */
    protected static final Record EOF = new Record();
    
    private final TwitterProvider provider;
    /**
     * Writers fail on hitting the API limit unless another policy is set.
     */
    private IApiLimitPolicy apiLimitPolicy = ApiLimitPolicy.FAIL;
    private IEntityExpansionPolicy entityExpansionPolicy = EntityExpansionPolicy.TO_STRING;
    private ITwitterConverter converter = ITwitterConverter.DEFAULT;
    
    public TwitterWriter(TwitterProvider provider) {
        super();
        this.provider = provider;
    }

    public TwitterWriter(String consumerKey, String consumerSecret) {
        this.provider = new TwitterProvider(consumerKey, consumerSecret);
    }

    public TwitterWriter(String consumerKey, String consumerSecret, String accessToken, String accessTokenSecret) {
        this.provider = new TwitterProvider(consumerKey, consumerSecret, accessToken, accessTokenSecret);
    }

    public TwitterProvider getProvider() {
        return provider;
    }

    public IApiLimitPolicy getApiLimitPolicy() {
        return apiLimitPolicy;
    }

    /**
     * Only this setter rejects null; the converter and expansion-policy setters store whatever
     * they are given.
     */
    public TwitterWriter setApiLimitPolicy(IApiLimitPolicy apiLimitPolicy) {
        if (apiLimitPolicy == null)
            throw new IllegalArgumentException("apiLimitPolicy must not be null");
        
        this.apiLimitPolicy = apiLimitPolicy;
        return this;
    }
    
    public ITwitterConverter getConverter() {
        return converter;
    }

    public TwitterWriter setConverter(ITwitterConverter converter) {
        this.converter = converter;
        return this;
    }
    
    public IEntityExpansionPolicy getEntityExpansionPolicy() {
        return entityExpansionPolicy;
    }

    public TwitterWriter setEntityExpansionPolicy(IEntityExpansionPolicy entityExpansionPolicy) {
        this.entityExpansionPolicy = entityExpansionPolicy;
        return this;
    }

    @Override
    public DataException addExceptionProperties(DataException e) {
        // Parent properties come first, then the provider's when one is present, then the three
        // settings under fixed "TwitterWriter." keys.
        DataException de = super.addExceptionProperties(e);
        if (provider != null) {
            provider.addExceptionProperties(de);
        }
        de.set("TwitterWriter.apiLimitPolicy", apiLimitPolicy);
        de.set("TwitterWriter.entityExpansionPolicy", entityExpansionPolicy);
        de.set("TwitterWriter.converter", converter);
        return de;
    }
    
}
