/*
 * Sets the contract for writing twitter4j tweets, users and user lists into Record fields, plus
 * the entity and geolocation formatting helpers that expansion policies call back into.
 */
package com.mirotro.datapipeline.twitter;

import com.mirotro.datapipeline.core.Record;

import twitter4j.GeoLocation;
import twitter4j.Status;
import twitter4j.TweetEntity;
import twitter4j.User;
import twitter4j.UserList;

public interface ITwitterConverter {
	/**
	 * Holds the reference TwitterConverter.DEFAULT had when this interface was initialised. That
	 * field is not final, so reassigning it later does not change this constant.
	 */
	public final ITwitterConverter DEFAULT = TwitterConverter.DEFAULT;

	public abstract void tweetToRecord(Status status, Record record, IEntityExpansionPolicy entityExpansionPolicy);

	public abstract void userToRecord(User user, Record record, IEntityExpansionPolicy entityExpansionPolicy);

	public abstract void userListToRecord(UserList userList, Record record, IEntityExpansionPolicy entityExpansionPolicy);

	public abstract String geoLocationToString(GeoLocation[][] geoLocations);

	public abstract String[] entitiesToArray(TweetEntity[] entities, String prefix);

	public abstract String entityToString(TweetEntity entity);

	public abstract String entitiesToString(TweetEntity[] entities, String prefix, String separator);

}
