/*
 * Catalogues the numeric error codes the Twitter API may return, pairing each code with the
 * message the API shows and a longer explanation. Each constant fixes its three values once
 * through the private constructor, and read-only getters expose them. The static lookup maps a raw
 * code, such as one taken from an API error, back to its constant by scanning every constant in
 * declaration order. It returns null when the code is null or unknown, so callers must handle a
 * null result rather than expect an exception.
 */
package com.mirotro.datapipeline.twitter;

/**
 * Constants are declared in ascending code order, but lookup does not rely on that order because
 * it checks every constant.
 */
public enum TwitterErrorCode {

	
	/**
	 * Each constant takes the API code, the short text the API returns and a longer description.
	 * Codes must stay unique, because lookup returns the first constant whose code matches and a
	 * later duplicate would never be reached.
	 */
	COULD_NOT_AUTHENTICATE_YOU(32, "Could not authenticate you", "Your call could not be completed as dialed."),
	PAGE_DOES_NOT_EXIST(34, "Sorry, that page does not exist", "Corresponds with an HTTP 404 - the specified resource was not found."),
	CANNOT_REPORT_YOURSELF_FOR_SPAM(36, "You cannot report yourself for spam.", "Corresponds with HTTP 403. You cannot use your own user ID in a report spam call."),
	ATTACHMENT_URL_PARAMETER_IS_INVALID(44, "attachment_url parameter is invalid", "Corresponds with HTTP 400. The URL value provided is not a URL that can be attached to this Tweet."),
	USER_NOT_FOUND(50, "User not found.", "Corresponds with HTTP 404. The user is not found."),
	USER_HAS_BEEN_SUSPENDED(63, "User has been suspended.", "The user account has been suspended and information cannot be retrieved."),
	YOUR_ACCOUNT_IS_SUSPENDED(64, "Your account is suspended and is not permitted to access this feature", "Corresponds with an HTTP 403 - the access token being used belongs to a suspended user and they can't complete the action you-re trying to take"),
	TWITTER_REST_API_V1_IS_NO_LONGER_ACTIVE(68, "The Twitter REST API v1 is no longer active. Please migrate to API v1.1.", "Corresponds to a HTTP request to a retired v1-era URL."),
	RATE_LIMIT_EXCEEDED(88, "Rate limit exceeded", "The request limit for this resource has been reached for the current rate limit window."),
	INVALID_OR_EXPIRED_TOKEN(89, "Invalid or expired token", "The access token used in the request is incorrect or has expired."),
	SSL_REQUIRED(92, "SSL is required", "Only SSL connections are allowed in the API, you should update your request to a secure connection. See how to connect using TLS"),
	UNABLE_TO_VERIFY_YOUR_CREDENTIALS(99, "Unable to verify your credentials", "Corresponds with HTTP 403. The OAuth credentials cannot be validated. Check that the token is still valid.__"),
	OVER_CAPACITY(130, "Over capacity", "Corresponds with an HTTP 503 - Twitter is temporarily over capacity."),
	INTERNAL_ERROR(131, "Internal error", "Corresponds with an HTTP 500 - An unknown internal error occurred."),
	/**
	 * Shares its user message with COULD_NOT_AUTHENTICATE_YOU but carries a different code, so the
	 * two can be told apart only by code, never by message text.
	 */
	COULD_NOT_AUTHENTICATE_YOU_2(135, "Could not authenticate you", "Corresponds with a HTTP 401 - the oauth_timestamp is either ahead or behind the acceptable range"),
	NO_STATUS_FOUND_WITH_THAT_ID(144, "No status found with that ID", "Corresponds with a HTTP 404 - the requested Tweet ID is not found (if it existed, it was probably deleted)"),
	YOU_ARE_UNABLE_TO_FOLLOW_MORE_PEOPLE_AT_THIS_TIME(161, "You are unable to follow more people at this time", "Corresponds with HTTP 403 - thrown when a user cannot follow another user due to some kind of limit"),
	YOU_ARE_NOT_AUTHORIZED_TO_SEE_THIS_STATUS(179, "Sorry, you are not authorized to see this status", "Corresponds with HTTP 403 - thrown when a Tweet cannot be viewed by the authenticating user, usually due to the tweet-s author having protected their tweets."),
	USER_IS_OVER_DAILY_STATUS_UPDATE_LIMIT(185, "User is over daily status update limit", "Corresponds with HTTP 403 - thrown when a tweet cannot be posted due to the user having no allowance remaining to post. Despite the text in the error message indicating that this error is only thrown when a daily limit is reached, this error will be thrown whenever a posting limitation has been reached. Posting allowances have roaming windows of time of unspecified duration."),
	STATUS_IS_A_DUPLICATE(187, "Status is a duplicate", "The status text has been Tweeted already by the authenticated account."),
	OVER_SPAM_REPORT_LIMIT(205, "You are over the limit for spam reports", "Corresponds with HTTP 403. The account limit for reporting spam has been reached. Try again later."),
	BAD_AUTHENTICATION_DATA(215, "Bad authentication data", "Typically sent with 1.1 responses with HTTP code 400. The method requires authentication but it was not presented or was wholly invalid."),
	REQUEST_MIGHT_BE_AUTOMATED(226, "This request looks like it might be automated. To protect our users from spam and other malicious activity, we can't complete this action right now", "We constantly monitor and adjust our filters to block spam and malicious activity on the Twitter platform. These systems are tuned in real'time. If you get this response our systems have flagged the Tweet or DM as possibly fitting this profile. If you feel that the Tweet or DM you attempted to create was flagged in error, please report the details around that to us by filing a ticket at https://support.twitter.com/forms/platform ."),
	USER_MUST_VERIFY_LOGIN(231, "User must verify login", "Returned as a challenge in xAuth when the user has login verification enabled on their account and needs to be directed to twitter.com to generate a temporary password ."),
	ENDPOINT_RETIRED(251, "This endpoint has been retired and should not be used", "Corresponds to a HTTP request to a retired URL."),
	APPLICATION_CANNOT_PERFORM_WRITE_ACTIONS(261, "Application cannot perform write actions", "Corresponds with HTTP 403 - thrown when the application is restricted from POST, PUT, or DELETE actions. See How to appeal application suspension and other disciplinary actions."),
	CANNOT_MUTE_YOURSELF(271, "You can't mute yourself", "Corresponds with HTTP 403. The authenticated user account cannot mute itself."),
	USER_NOT_MUTTED(272, "You are not muting the specified user", "Corresponds with HTTP 403. The authenticated user account is not muting the account a call is attempting to unmute."),
	ANIMATED_GIFS_ARE_NOT_ALLOWED(323, "Animated GIFs are not allowed when uploading multiple images", "Corresponds with HTTP 400. Only one animated GIF is allowed to be attached to a single Tweet."),
	INVALID_MEDIA_ID(324, "The validation of media ids failed", "Corresponds with HTTP 400. There was a problem with the media ID submitted with the Tweet."),
	MEDIA_ID_NOT_FOUND(325, "A media id was not found", "Corresponds with HTTP 400. The media ID attached to the Tweet was not found."),
	DIRECT_MESSAGE_TEXT_TOO_LONG(354, "The text of your direct message is over the max character limit", "Corresponds with HTTP 403. The message size exceeds the number of characters permitted in a direct message."),
	TWEET_DELETED_OR_NOT_VISIBLE_TO_YOU(385, "You attempted to reply to a tweet that is deleted or not visible to you", "Corresponds with HTTP 403. A reply can only be sent with reference to an existing public Tweet."),
	TOO_MANY_ATTACHMENT_TYPES(386, "The Tweet exceeds the number of allowed attachment types", "Corresponds with HTTP 403. A Tweet is limited to a single attachment resource (media, Quote Tweet, etc.)");

	
	
	
	/**
	 * Numeric code as returned by the API; this is the only value lookup matches on.
	 */
	private final int code;
	
	/**
	 * Short message text as the API returns it; more than one constant may share the same text.
	 */
	private final String userMessage;

	/**
	 * Longer explanation of when the code occurs, kept for diagnostics and never used for
	 * matching.
	 */
	private final String description;
	
	/**
	 * Runs once per constant when the enum class initialises, so the three final fields never
	 * change afterwards.
	 */
	private TwitterErrorCode(int code, String userMessage, String description) {
		this.code = code;
		this.userMessage = userMessage;
		this.description = description;
	}

	
	public final int getCode() {
		return code;
	}
	
	public final String getUserMessage() {
		return userMessage;
	}
	
	public final String getDescription() {
		return description;
	}

	
	/**
	 * Finds the constant for a raw code by a linear scan: lookup(88) returns RATE_LIMIT_EXCEEDED,
	 * while lookup(null) and lookup(1) both return null, the first because null is rejected up
	 * front and the second because no constant carries code 1.
	 */
	public static TwitterErrorCode lookup(Integer code) {
		// This check must come first, because comparing a null Integer with an int below would
		// unbox it and throw a NullPointerException.
		if (code == null)
			return null;
		
		// values() returns a fresh copy of the constant array on each call, so each lookup
		// allocates one and walks all 34 constants when no code matches.
		for (TwitterErrorCode tec: values()) {
			// The Integer is unboxed here, so the match is numeric equality, not object identity.
			if (code == tec.getCode())
				return tec;
		}
		
		// Reached when no constant has the code, so callers get null instead of an exception.
		return null;
	}
	
}
