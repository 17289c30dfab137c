package com.mirotro.datapipeline.twitter;

import twitter4j.TweetEntity;

/**
 * Turns an array of tweet entities into the value stored in one record field.
 */
public interface IEntityExpansionPolicy {

	public abstract Object expandEntities(TweetEntity[] entities, String prefix, ITwitterConverter converter);

}
