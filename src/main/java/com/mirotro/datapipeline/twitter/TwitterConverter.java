/*
 * Copies twitter4j tweets, users and user lists into a Record under fixed field names, with one
 * record field per getter. Nested users go through addUserFields with a name prefix. Entity arrays
 * go to the caller's IEntityExpansionPolicy, which calls back into this converter's
 * entitiesToString or entitiesToArray, and both of those use entityToString. The class holds no
 * per-call state, so one shared instance serves every call, and a subclass that overrides the
 * entity methods changes what the policies produce, because `this` is what gets passed to them.
 */
package com.mirotro.datapipeline.twitter;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.FieldType;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.internal.lang.Util;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.log4j.Logger;

import twitter4j.GeoLocation;
import twitter4j.Status;
import twitter4j.TweetEntity;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.UserList;

/**
 * Maps twitter4j objects onto records with fixed field names. User getters are called through a
 * proxy that logs failures and returns null (zero or false for primitive getters).
 */
public class TwitterConverter implements ITwitterConverter {
	/**
	 * Used only by the proxy handler, to warn about each getter failure it suppresses.
	 */
	private static final Logger log = Logger.getLogger(TwitterConverter.class);

	/**
	 * The shared instance. The field is not final, but ITwitterConverter.DEFAULT copies whatever
	 * reference it holds when that interface is initialised.
	 */
	public static TwitterConverter DEFAULT = new TwitterConverter();

	/**
	 * Protected, so outside this package only subclasses can create instances; other callers use
	 * DEFAULT.
	 */
	protected TwitterConverter() {
	}

	@Override
	public void tweetToRecord(final Status status, Record record, final IEntityExpansionPolicy entityExpansionPolicy) {
		record.setField("Id", status.getId());
		record.setField("Text", status.getText());
		record.setField("Source", status.getSource());
		record.setField("Lang", status.getLang());

		record.setField("CreatedAt", status.getCreatedAt());
		record.setField("FavoriteCount", status.getFavoriteCount());
		record.setField("IsRetweet", status.isRetweet());
		record.setField("RetweetCount", status.getRetweetCount());

		record.setField("InReplyToStatusId", status.getInReplyToStatusId());
		record.setField("InReplyToScreenName", status.getInReplyToScreenName());
		record.setField("InReplyToUserId", status.getInReplyToUserId());

		// Produces fields such as "UserId" and "UserName", which are the same names userToRecord
		// writes for its first fields. A status without a user gets no User fields at all, not
		// even nulls.
		addUserFields("User", status.getUser(), record);

		record.setField("CurrentUserRetweetId", status.getCurrentUserRetweetId());

		// When there is no geolocation, both columns get a typed DOUBLE null instead of being left
		// unset.
		if (status.getGeoLocation() != null) {
			record.setField("GeoLocationLatitude", status.getGeoLocation().getLatitude());
			record.setField("GeoLocationLongitude", status.getGeoLocation().getLongitude());
		} else {
			record.setFieldNull("GeoLocationLatitude", FieldType.DOUBLE);
			record.setFieldNull("GeoLocationLongitude", FieldType.DOUBLE);
		}

		// Each place field is null when the tweet has no place.
		record.setField("PlaceName", status.getPlace() == null ? null : status.getPlace().getName());
		record.setField("PlaceFullName", status.getPlace() == null ? null : status.getPlace().getFullName());
		record.setField("PlaceType", status.getPlace() == null ? null : status.getPlace().getPlaceType());
		record.setField("PlaceStreetAddress", status.getPlace() == null ? null : status.getPlace().getStreetAddress());
		record.setField("PlaceCountryCode", status.getPlace() == null ? null : status.getPlace().getCountryCode());
		record.setField("PlaceCountry", status.getPlace() == null ? null : status.getPlace().getCountry());

		record.setField("PlaceBoundingBoxType", status.getPlace() == null ? null : status.getPlace().getBoundingBoxType());
		// Rendered as nested bracket text by geoLocationToString, for example
		// "[[1.0,2.0],[3.0,4.0]]" for one ring of two points.
		record.setField("PlaceBoundingBoxCoordinates", status.getPlace() == null ? null : geoLocationToString(status.getPlace().getBoundingBoxCoordinates()));

		// The policy decides whether each entity field is a String or a String[]. An empty ""
		// prefix leaves the entity texts as they are, and with either shipped policy a null or
		// empty array becomes null.
		record.setField("UserMentionEntities", entityExpansionPolicy.expandEntities(status.getUserMentionEntities(), "", this));
		record.setField("HashtagEntities", entityExpansionPolicy.expandEntities(status.getHashtagEntities(), "", this));
		record.setField("URLEntities", entityExpansionPolicy.expandEntities(status.getURLEntities(), "", this));
		record.setField("MediaEntities", entityExpansionPolicy.expandEntities(status.getMediaEntities(), "", this));

		record.setField("Favorited", status.isFavorited());
		record.setField("Retweeted", status.isRetweeted());
		record.setField("PossiblySensitive", status.isPossiblySensitive());
		record.setField("Truncated", status.isTruncated());

		Status retweetedStatus = status.getRetweetedStatus();
		// Every RetweetedStatus field is null when the tweet is not a retweet; otherwise the value
		// is the boxed id, count or text.
		record.setField("RetweetedStatusId", retweetedStatus == null ? null : retweetedStatus.getId());
		record.setField("RetweetedStatusText", retweetedStatus == null ? null : retweetedStatus.getText());
		record.setField("RetweetedStatusSource", retweetedStatus == null ? null : retweetedStatus.getSource());
		record.setField("RetweetedStatusLang", retweetedStatus == null ? null : retweetedStatus.getLang());

		record.setField("RetweetedStatusCreatedAt", retweetedStatus == null ? null : retweetedStatus.getCreatedAt());
		// These user getters are called directly on the retweeted status's user, without the
		// suppressing proxy.
		record.setField("RetweetedStatusUserId", retweetedStatus == null ? null : retweetedStatus.getUser().getId());
		record.setField("RetweetedStatusUserName", retweetedStatus == null ? null : retweetedStatus.getUser().getName());
		record.setField("RetweetedStatusUserScreenName", retweetedStatus == null ? null : retweetedStatus.getUser().getScreenName());
		record.setField("RetweetedStatusUserTweets", retweetedStatus == null ? null : retweetedStatus.getUser().getStatusesCount());
		record.setField("RetweetedStatusUserFavoritesCount", retweetedStatus == null ? null : retweetedStatus.getUser().getFavouritesCount());
		record.setField("RetweetedStatusUserFollowersCount", retweetedStatus == null ? null : retweetedStatus.getUser().getFollowersCount());
		record.setField("RetweetedStatusUserFollowingCount", retweetedStatus == null ? null : retweetedStatus.getUser().getFriendsCount());
		record.setField("RetweetedStatusUserListedCount", retweetedStatus == null ? null : retweetedStatus.getUser().getListedCount());
	}

	/**
	 * Writes 18 user fields named prefix plus a suffix. It is used with "User" for a tweet's
	 * author and "ListUser" for a list's owner, for example "ListUserFollowersCount". A null user
	 * writes nothing.
	 */
	private static void addUserFields(String prefix, User user, Record record) {
		if (user == null) {
			return;
		}

		// The proxy turns exceptions from object-returning getters into nulls, and from primitive
		// getters such as getId or getStatusesCount into zero or false.
		final User u;
		// A failure to build the proxy is rethrown as a DataException, so no user field is
		// written.
		try {
			final InvocationHandler handler = new ExceptionSuppressorInvocationHandler(user);
			u = (User) Proxy.newProxyInstance(
				User.class.getClassLoader(),
				new Class[] { User.class },
				handler
			);
		} catch (Throwable e) {
			throw DataException.wrap(e);
		}
		// Through the proxy, a failing getId gives 0 and a failing getName gives null, rather than
		// aborting the whole record.
		record.setField(prefix + "Id", u.getId());
		record.setField(prefix + "Name", u.getName());
		record.setField(prefix + "ScreenName", u.getScreenName());
		record.setField(prefix + "Description", u.getDescription());
		record.setField(prefix + "CreatedAt", u.getCreatedAt());
		record.setField(prefix + "Tweets", u.getStatusesCount());
		record.setField(prefix + "FavoritesCount", u.getFavouritesCount());
		record.setField(prefix + "FollowersCount", u.getFollowersCount());
		record.setField(prefix + "FollowingCount", u.getFriendsCount());
		record.setField(prefix + "ListedCount", u.getListedCount());
		record.setField(prefix + "Location", u.getLocation());
		record.setField(prefix + "Lang", u.getLang());
		record.setField(prefix + "TimeZone", u.getTimeZone());
		record.setField(prefix + "UtcOffset", u.getUtcOffset());
		record.setField(prefix + "URL", u.getURL());
		record.setField(prefix + "ProfileImageURL", u.getProfileImageURL());
		record.setField(prefix + "OriginalProfileImageURLHttps", u.getOriginalProfileImageURLHttps());
		record.setField(prefix + "DefaultProfileImage", u.isDefaultProfileImage());
	}

	@Override
	public void userToRecord(User u, Record record, IEntityExpansionPolicy entityExpansionPolicy) {
		final User user;
		try {
			final InvocationHandler handler = new ExceptionSuppressorInvocationHandler(u);
			user = (User) Proxy.newProxyInstance(
				User.class.getClassLoader(),
				new Class[] { User.class },
				handler
			);
		} catch (Throwable e) {
			throw DataException.wrap(e);
		}

		// Every value below is read through the proxy, so any single getter failure leaves only
		// that field at null, zero or false.
		record.setField("UserId", user.getId());
		record.setField("UserName", user.getName());
		record.setField("UserScreenName", user.getScreenName());

		record.setField("UserCreatedAt", user.getCreatedAt());
		record.setField("UserLang", user.getLang());
		record.setField("UserURL", user.getURL());
		record.setField("UserLocation", user.getLocation());
		record.setField("UserUtcOffset", user.getUtcOffset());
		record.setField("UserTimeZone", user.getTimeZone());
		record.setField("UserDescription", user.getDescription());
		record.setField("UserTweets", user.getStatusesCount());
		record.setField("UserFollowingCount", user.getFriendsCount());
		record.setField("UserFollowersCount", user.getFollowersCount());
		record.setField("UserFavoritesCount", user.getFavouritesCount());

		// The Status returned by the proxy is not itself proxied, so getText, getId and
		// getCreatedAt on it throw normally. getStatus is called again for each field.
		record.setField("Status", user.getStatus() == null ? null : user.getStatus().getText());
		record.setField("StatusId", user.getStatus() == null ? null : user.getStatus().getId());
		record.setField("StatusCreatedAt", user.getStatus() == null ? null : user.getStatus().getCreatedAt());

		// The single profile URL entity bypasses the policy and is always stored as a String, or
		// null when absent.
		record.setField("UserURLEntity", entityToString(user.getURLEntity()));
		record.setField("UserDescriptionURLEntities", entityExpansionPolicy.expandEntities(user.getDescriptionURLEntities(), "", this));

		record.setField("UserBiggerProfileImageURL", user.getBiggerProfileImageURL());
		record.setField("UserBiggerProfileImageURLHttps", user.getBiggerProfileImageURLHttps());
		record.setField("UserContributorsEnabled", user.isContributorsEnabled());
		record.setField("UserDefaultProfile", user.isDefaultProfile());
		record.setField("UserDefaultProfileImage", user.isDefaultProfileImage());
		record.setField("UserFollowRequestSent", user.isFollowRequestSent());
		record.setField("UserGeoEnabled", user.isGeoEnabled());
		record.setField("UserListedCount", user.getListedCount());
		record.setField("UserMiniProfileImageURL", user.getMiniProfileImageURL());
		record.setField("UserMiniProfileImageURLHttps", user.getMiniProfileImageURLHttps());
		record.setField("UserOriginalProfileImageURL", user.getOriginalProfileImageURL());
		record.setField("UserOriginalProfileImageURLHttps", user.getOriginalProfileImageURLHttps());
		record.setField("UserProfileBackgroundColor", user.getProfileBackgroundColor());
		record.setField("UserProfileBackgroundImageURL", user.getProfileBackgroundImageURL());
		record.setField("UserProfileBackgroundImageUrlHttps", user.getProfileBackgroundImageUrlHttps());
		record.setField("UserProfileBackgroundTiled", user.isProfileBackgroundTiled());

		record.setField("UserProfileBannerIPadRetinaURL", user.getProfileBannerIPadRetinaURL());
		record.setField("UserProfileBannerIPadURL", user.getProfileBannerIPadURL());
		record.setField("UserProfileBannerMobileRetinaURL", user.getProfileBannerMobileRetinaURL());
		record.setField("UserProfileBannerMobileURL", user.getProfileBannerMobileURL());
		record.setField("UserProfileBannerRetinaURL", user.getProfileBannerRetinaURL());
		record.setField("UserProfileBannerURL", user.getProfileBannerURL());
		record.setField("UserProfileImageURL", user.getProfileImageURL());
		record.setField("UserProfileImageURLHttps", user.getProfileImageURLHttps());

		record.setField("UserProfileLinkColor", user.getProfileLinkColor());
		record.setField("UserProfileSidebarBorderColor", user.getProfileSidebarBorderColor());
		record.setField("UserProfileSidebarFillColor", user.getProfileSidebarFillColor());
		record.setField("UserProfileTextColor", user.getProfileTextColor());
		record.setField("UserProfileUseBackgroundImage", user.isProfileUseBackgroundImage());
		record.setField("UserProtected", user.isProtected());
		record.setField("UserShowAllInlineMedia", user.isShowAllInlineMedia());
		record.setField("UserTranslator", user.isTranslator());
		record.setField("UserVerified", user.isVerified());
	}

	@Override
	public void userListToRecord(UserList userList, Record record, IEntityExpansionPolicy entityExpansionPolicy) {
		// userList must be non-null, and its own getters are called directly. Only the owner is
		// read through the proxy, under the "ListUser" prefix, and a list with no owner gets no
		// ListUser fields.
		record.setField("ListId", userList.getId());
		record.setField("ListName", userList.getName());
		record.setField("ListFullName", userList.getFullName());
		record.setField("ListSlug", userList.getSlug());
		record.setField("ListDescription", userList.getDescription());
		record.setField("ListSubscriberCount", userList.getSubscriberCount());
		record.setField("ListMemberCount", userList.getMemberCount());
		record.setField("ListURI", userList.getURI());
		record.setField("ListPublic", userList.isPublic());
		record.setField("ListFollowing", userList.isFollowing());
		record.setField("ListCreatedAt", userList.getCreatedAt());
		addUserFields("ListUser", userList.getUser(), record);
	}

	@Override
	public String geoLocationToString(GeoLocation[][] geoLocations) {
		if (geoLocations == null) {
			return null;
		}
		String s = "";
		for (int i = 0; i < geoLocations.length; i++) {
			if (i > 0) {
				s += ",";
			}
			s += "[";
			for (int j = 0; j < geoLocations[i].length; j++) {
				if (j > 0) {
					s += ",";
				}
				GeoLocation geoLocation = geoLocations[i][j];
				// Double concatenation uses Double.toString, so a whole-number latitude such as 1
				// appears as "1.0".
				s += "[" + geoLocation.getLatitude() + "," + geoLocation.getLongitude() + "]";
			}
			s += "]";
		}
		return s;
	}

	@Override
	public String[] entitiesToArray(TweetEntity[] entities, String prefix) {
		if (entities == null || entities.length == 0) {
			return null;
		}

		String[] s = new String[entities.length];
		for (int i = 0; i < entities.length; i++) {
			s[i] = prefix + entityToString(entities[i]);
		}
		return s;
	}

	@Override
	public String entitiesToString(TweetEntity[] entities, String prefix, String separator) {
		if (entities == null || entities.length == 0) {
			return null;
		}

		String s = prefix + entityToString(entities[0]);
		for (int i = 1; i < entities.length; i++) {
			s += separator + prefix + entityToString(entities[i]);
		}
		return s;
	}

	@Override
	public String entityToString(final TweetEntity entity) {
		if (entity == null) {
			return null;
		}
		String s = entity.getText();
		if (entity instanceof URLEntity) {
			URLEntity url = (URLEntity) entity;
			if (Util.isNotEmpty(url.getExpandedURL())) {
				s = url.getExpandedURL();
			}
		}
		return s;
	}

	/**
	 * Forwards each proxied call, including equals, hashCode and toString, to the wrapped object
	 * by reflection. It catches every Throwable, so no call on the proxy ever throws.
	 */
	private static class ExceptionSuppressorInvocationHandler implements InvocationHandler {
		/**
		 * May be null when userToRecord is given a null user, and then every forwarded call fails
		 * and falls back to a default.
		 */
		private final Object target;

		public ExceptionSuppressorInvocationHandler(Object target) {
			this.target = target;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			try {
				// A getter's own exception arrives wrapped in an InvocationTargetException, and it
				// is that wrapper that gets logged below.
				return method.invoke(target, args);
			} catch (Throwable t) {
				// Logs the throwable both as the message and as the stack trace. The default comes
				// from reading slot 0 of a fresh one-element array of the return type, so a long
				// getter yields 0L and a boolean getter yields false.
				log.warn(t, t);
				// A primitive getter cannot return null, so it gives its type's default value.
				return method.getReturnType().isPrimitive() ? Array.get(Array.newInstance(method.getReturnType(), 1), 0) : null;
			}
		}
	}
}
