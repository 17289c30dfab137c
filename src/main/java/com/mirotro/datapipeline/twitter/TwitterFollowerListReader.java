/*
 * Lists the full user profiles of the accounts that follow one user, producing one record per
 * profile. The pageable base class requests each page by cursor through getPageImpl, and
 * addPageToBuffer appends every User from the page to the buffer. copyToRecord then hands each
 * buffered user to the converter together with the expansion policy that the base class supplies.
 */
package com.mirotro.datapipeline.twitter;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Record;

import java.util.LinkedList;

import twitter4j.PagableResponseList;
import twitter4j.User;

public class TwitterFollowerListReader extends TwitterPageableReader<User, PagableResponseList<User>> {

	private static final String resourceName = "followers";
	private static final String endpointPath = "/followers/list";
	
	/**
	 * Number of profiles requested per page call, passed to the base constructor.
	 */
	private static final int pageSize = 200;
	

	private final String userScreenName;
	
	public TwitterFollowerListReader(TwitterProvider provider, String userScreenName) {
		super(resourceName, endpointPath, provider, pageSize);
		this.userScreenName = userScreenName;
	}

	public TwitterFollowerListReader(String consumerKey, String consumerSecret, String userScreenName) {
		super(resourceName, endpointPath, consumerKey, consumerSecret, pageSize);
		this.userScreenName = userScreenName;
	}

	public TwitterFollowerListReader(String consumerKey, String consumerSecret, String accessToken,
			String accessTokenSecret,String userScreenName) {
		super(resourceName, endpointPath, consumerKey, consumerSecret, accessToken, accessTokenSecret, pageSize);
		this.userScreenName = userScreenName;
	}
	
	@Override
	protected PagableResponseList<User> getPageImpl(long cursor, int pageSize)
			throws Throwable {
		
		return getProvider().getTwitter().getFollowersList(userScreenName, cursor, pageSize);
	}

	@Override
	protected void addPageToBuffer(PagableResponseList<User> page,
			LinkedList<User> buffer) throws Throwable {
		
		// A PagableResponseList is itself a list of users, so the whole page can be appended in
		// one call.
		buffer.addAll(page);
	}

	@Override
	protected void copyToRecord(User user, Record record,
			IEntityExpansionPolicy expansionPolicy) throws Throwable {
		
		// The converter and the expansion policy decide which record fields are filled, not this
		// reader.
		getConverter().userToRecord(user, record, expansionPolicy);
	}

	@Override
	public DataException addExceptionProperties(DataException exception) {
		exception = super.addExceptionProperties(exception);
		exception.set(name+".userScreenName", userScreenName);
		return exception;
	}
	
}
