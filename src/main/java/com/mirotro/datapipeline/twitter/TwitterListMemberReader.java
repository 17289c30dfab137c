/*
 * Lists the members of one Twitter list, producing one record per member profile. A list is named
 * either by its numeric ID or by its owner's screen name plus slug, and each constructor fills one
 * form and sets the other to null. getPageImpl chooses the API call according to which form is
 * set. The pageable base class drives the cursor, addPageToBuffer appends each page's users, and
 * copyToRecord converts one user at a time.
 */
package com.mirotro.datapipeline.twitter;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Record;

import java.util.LinkedList;

import twitter4j.PagableResponseList;
import twitter4j.User;

public class TwitterListMemberReader extends TwitterPageableReader<User, PagableResponseList<User>> {

	private static final String resourceName = "lists";
	private static final String endpointPath = "/lists/members";
	
	private static final int pageSize = 5000;
	

	/**
	 * Set together with slug by the first three constructors and null when the list is named by
	 * ID.
	 */
	private final String ownerScreenName;
	private final String slug;
	/**
	 * Boxed so that null can mark the owner-and-slug form; getPageImpl checks it for null to
	 * choose the API call.
	 */
	private final Long listId;
	
	public TwitterListMemberReader(TwitterProvider provider, String ownerScreenName, String slug) {
		super(resourceName, endpointPath, provider, pageSize);
		this.ownerScreenName = ownerScreenName;
		this.slug = slug;
		this.listId = null;
	}

	public TwitterListMemberReader(String consumerKey, String consumerSecret, String ownerScreenName, String slug) {
		super(resourceName, endpointPath, consumerKey, consumerSecret, pageSize);
		this.ownerScreenName = ownerScreenName;
		this.slug = slug;
		this.listId = null;
	}

	public TwitterListMemberReader(String consumerKey, String consumerSecret, String accessToken,
			String accessTokenSecret,String ownerScreenName, String slug) {
		super(resourceName, endpointPath, consumerKey, consumerSecret, accessToken, accessTokenSecret, pageSize);
		this.ownerScreenName = ownerScreenName;
		this.slug = slug;
		this.listId = null;
	}
	
	public TwitterListMemberReader(TwitterProvider provider, long listId) {
		super(resourceName, endpointPath, provider, pageSize);
		this.listId = listId;
		this.ownerScreenName = null;
		this.slug = null;
	}

	public TwitterListMemberReader(String consumerKey, String consumerSecret, long listId) {
		super(resourceName, endpointPath, consumerKey, consumerSecret, pageSize);
		this.listId = listId;
		this.ownerScreenName = null;
		this.slug = null;
	}

	public TwitterListMemberReader(String consumerKey, String consumerSecret, String accessToken,
			String accessTokenSecret,long listId) {
		super(resourceName, endpointPath, consumerKey, consumerSecret, accessToken, accessTokenSecret, pageSize);
		this.listId = listId;
		this.ownerScreenName = null;
		this.slug = null;
	}
	
	@Override
	protected PagableResponseList<User> getPageImpl(long cursor, int pageSize)
			throws Throwable {
		
		// The ID form is used whenever listId is set. These list calls take the page size before
		// the cursor, unlike the follower and friend calls.
		if (listId != null)
			return getProvider().getTwitter().getUserListMembers(listId, pageSize, cursor);
		
		// Reached only through the owner-and-slug constructors, so ownerScreenName and slug hold
		// the values the caller gave.
		return getProvider().getTwitter().getUserListMembers(ownerScreenName, slug, pageSize, cursor);
	}

	@Override
	protected void addPageToBuffer(PagableResponseList<User> page,
			LinkedList<User> buffer) throws Throwable {
		
		buffer.addAll(page);
	}

	@Override
	protected void copyToRecord(User user, Record record,
			IEntityExpansionPolicy expansionPolicy) throws Throwable {
		
		getConverter().userToRecord(user, record, expansionPolicy);
	}

	@Override
	public DataException addExceptionProperties(DataException exception) {
		exception = super.addExceptionProperties(exception);
		// All three identifiers are recorded, and the unused form appears as null.
		exception.set(name+".listId", listId);
		exception.set(name+".ownerScreenName", ownerScreenName);
		exception.set(name+".slug", slug);
		return exception;
	}
	
}
