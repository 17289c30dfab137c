/*
 * Reads the lists that one screen name owns and returns one record per list. It does this by
 * plugging the list-ownerships call into the cursor loop of TwitterPageableReader. That base class
 * drives paging and rate-limit checks. This class supplies how a page is fetched, how its lists
 * enter the buffer and how each list becomes a record. It names "lists" and "/lists/ownerships" as
 * the rate-limit resource and key that the base class checks.
 */
package com.mirotro.datapipeline.twitter;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Record;

import java.util.LinkedList;

import twitter4j.PagableResponseList;
import twitter4j.UserList;

public class TwitterListOwnershipReader extends TwitterPageableReader<UserList, PagableResponseList<UserList>> {
	private static final String RESOURCE = "lists";
	private static final String ENDPOINT = "/lists/ownerships";
	/**
	 * Sent as the count on every ownerships request, so each fetched page holds at most this many
	 * lists.
	 */
	private static final int DEFAULT_PAGE_SIZE = 1000;

	private final String userScreenName;

	public TwitterListOwnershipReader(TwitterProvider provider, String userScreenName) {
		super(RESOURCE, ENDPOINT, provider, DEFAULT_PAGE_SIZE);
		this.userScreenName = userScreenName;
	}

	public TwitterListOwnershipReader(String consumerKey, String consumerSecret, String userScreenName) {
		super(RESOURCE, ENDPOINT, consumerKey, consumerSecret, DEFAULT_PAGE_SIZE);
		this.userScreenName = userScreenName;
	}

	public TwitterListOwnershipReader(String consumerKey, String consumerSecret, String accessToken,
			String accessTokenSecret, String userScreenName) {
		super(RESOURCE, ENDPOINT, consumerKey, consumerSecret, accessToken, accessTokenSecret, DEFAULT_PAGE_SIZE);
		this.userScreenName = userScreenName;
	}
	
	@Override
	protected PagableResponseList<UserList> getPageImpl(long page, int pageSize) throws Throwable {
		// The cursor arrives as page: the starting offset on the first fetch, then whatever cursor
		// the previous response returned for the chosen direction.
		return getProvider().getTwitter().getUserListsOwnerships(this.userScreenName, pageSize, page);
	}

	@Override
	protected void addPageToBuffer(PagableResponseList<UserList> page, LinkedList<UserList> buffer) throws Throwable {
		// The response is itself a list, so its lists are appended in response order and later
		// handed out one per read.
		buffer.addAll(page);
	}
	
	@Override
	protected void copyToRecord(UserList userList, Record record, IEntityExpansionPolicy entityExpansionPolicy)
			throws Throwable {
		// The converter and expansion policy are the reader's current settings, so changing them
		// between reads changes how later lists are written.
		getConverter().userListToRecord(userList, record, entityExpansionPolicy);
	}
	
	@Override
	public DataException addExceptionProperties(DataException exception) {
		exception = super.addExceptionProperties(exception);
		// The screen name is added after the base properties, under the reader's name prefix, so a
		// failed read shows whose lists were being fetched.
		exception.set(name + ".userScreenName", userScreenName);
		return exception;
	}
}
