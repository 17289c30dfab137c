/*
 * Lists the numeric IDs of the accounts that one user follows, producing one record per ID through
 * the friends endpoint. The pageable base class runs the paging: getPageImpl fetches the page at
 * the given cursor, and addPageToBuffer appends each ID from it. copyToRecord then stores one ID
 * under the record's UserId field.
 */
package com.mirotro.datapipeline.twitter;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Record;

import java.util.LinkedList;

import twitter4j.IDs;

public class TwitterFollowingIDsReader extends TwitterPageableReader<Long, IDs> {

	private static final String resourceName = "friends";
	private static final String endpointPath = "/friends/ids";
	
	/**
	 * Number of IDs requested per page call, passed to the base constructor.
	 */
	private static final int pageSize = 5000;
	

	private final String userScreenName;
	
	public TwitterFollowingIDsReader(TwitterProvider provider, String userScreenName) {
		super(resourceName, endpointPath, provider, pageSize);
		this.userScreenName = userScreenName;
	}

	public TwitterFollowingIDsReader(String consumerKey, String consumerSecret, String userScreenName) {
		super(resourceName, endpointPath, consumerKey, consumerSecret, pageSize);
		this.userScreenName = userScreenName;
	}

	public TwitterFollowingIDsReader(String consumerKey, String consumerSecret, String accessToken,
			String accessTokenSecret,String userScreenName) {
		super(resourceName, endpointPath, consumerKey, consumerSecret, accessToken, accessTokenSecret, pageSize);
		this.userScreenName = userScreenName;
	}
	
	@Override
	protected IDs getPageImpl(long cursor, int pageSize) throws Throwable {
		return getProvider().getTwitter().getFriendsIDs(userScreenName, cursor, pageSize);
	}

	@Override
	protected void addPageToBuffer(IDs page, LinkedList<Long> buffer)
			throws Throwable {
		
		// getIDs yields primitive longs, so each one is boxed to Long as it enters the buffer.
		for (long id: page.getIDs()) {
			buffer.add(id);
		}
	}

	@Override
	protected void copyToRecord(Long id, Record record,
			IEntityExpansionPolicy expansionPolicy) throws Throwable {
		record.setField("UserId", id);
	}
	
	@Override
	public DataException addExceptionProperties(DataException exception) {
		exception = super.addExceptionProperties(exception);
		// The key is prefixed with the inherited reader name, and the screen name shows which
		// account was being read.
		exception.set(name+".userScreenName", userScreenName);
		return exception;
	}

}
