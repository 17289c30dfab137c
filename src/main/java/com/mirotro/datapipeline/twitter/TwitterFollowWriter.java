/*
 * Follows one Twitter user per record, taking the screen name from a configured field and calling
 * the API to create the friendship. The user returned by that call can optionally be copied back
 * into the same record through the converter, and the user can optionally be muted after being
 * followed. Both options default to false and are set through chained setters before writing
 * begins.
 */
package com.mirotro.datapipeline.twitter;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.Record;

import twitter4j.User;

public class TwitterFollowWriter extends TwitterWriter {

	private final String userScreenNameField;
	private boolean addUserToRecord;
	private boolean muteUser;
	
	
	public TwitterFollowWriter(TwitterProvider provider, String userScreenNameField) {
		super(provider);
		this.userScreenNameField = userScreenNameField;
	}

	public TwitterFollowWriter(String consumerKey, String consumerSecret, String userScreenNameField) {
		super(consumerKey, consumerSecret);
		this.userScreenNameField = userScreenNameField;
	}

	public TwitterFollowWriter(String consumerKey, String consumerSecret, String accessToken,
			String accessTokenSecret,String userScreenNameField) {
		super(consumerKey, consumerSecret, accessToken, accessTokenSecret);
		this.userScreenNameField = userScreenNameField;
	}

	public String getUserScreenNameField() {
		return userScreenNameField;
	}

	public boolean isAddUserToRecord() {
		return addUserToRecord;
	}
	
	public TwitterFollowWriter setAddUserToRecord(boolean addUserToRecord) {
		this.addUserToRecord = addUserToRecord;
		return this;
	}

	public boolean isMuteUser() {
		return muteUser;
	}
	
	public TwitterFollowWriter setMuteUser(boolean muteUser) {
		this.muteUser = muteUser;
		return this;
	}

	@Override
	protected void writeImpl(Record record) throws Throwable {
		Field field = record.getField(userScreenNameField);
		String userScreenName = field.getValueAsString();
		
		// The User returned by this follow call is what gets copied into the record; no separate
		// user lookup is made.
		User user = getProvider().getTwitter().createFriendship(userScreenName);

		if (addUserToRecord)
			getConverter().userToRecord(user, record, getEntityExpansionPolicy());

		if (muteUser)
			getProvider().getTwitter().createMute(userScreenName);
	}

	@Override
	public DataException addExceptionProperties(DataException exception) {
		exception = super.addExceptionProperties(exception);
		exception.set("TwitterFollowWriter.userScreenNameField", userScreenNameField);
		exception.set("TwitterFollowWriter.addUserToRecord", addUserToRecord);
		return exception;
	}
	
}
