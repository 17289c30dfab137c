/*
 * Reads recent media of the account whose username is given, one Record per item, across feed
 * pages. open() searches users by that name, takes the id of the first result whose username
 * matches exactly, then loads that account's first page. If no result matches, the list stays null
 * and readImpl() returns null straight away. readImpl() walks the page by index, pulls further
 * pages through loadNextPage() and stops after getMaxResults() items. close() clears and drops the
 * list and zeroes the counters so a later open() starts afresh.
 */
package com.mirotro.datapipeline.instagram;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.internal.lang.Util;

import java.util.List;

import org.jinstagram.Instagram;
import org.jinstagram.entity.users.feed.MediaFeed;
import org.jinstagram.entity.users.feed.MediaFeedData;
import org.jinstagram.entity.users.feed.UserFeedData;

public class InstagramUserMediaReader extends InstagramMediaReader {

    private String username;
    private int resultsCount;
    private Instagram instagram;
    private List<MediaFeedData> mediaDataFeedList;
    private int pageIndex;
    private MediaFeed mediaFeed;

    public InstagramUserMediaReader(String token, String secret, String username, int maxResults) {
        super(token, secret, maxResults);
        // Going through setUsername() applies the null or empty check at construction too.
        setUsername(username);
    }

    public InstagramUserMediaReader setUsername(String username) {
        if (Util.isEmpty(username)) {
            throw exception("username is null or empty").set("username", username);
        }
        // The name is checked before assertNotOpened(), so an empty name is rejected whatever the
        // state.
        assertNotOpened();
        this.username = username;
        return this;
    }

    public String getUserName() {
        return username;
    }

    protected Record readImpl() throws Throwable {
        // Null when open() found no matching user, or after close().
        if (mediaDataFeedList == null) {
            return null;
        }

        // Index at size means the page is used up; an empty page leads straight to a page load.
        if (pageIndex == mediaDataFeedList.size()) {
            if (loadNextPage() == false) {
                return null;
            }
        }

        MediaFeedData mediaData = mediaDataFeedList.get(pageIndex);
        pageIndex++;
        resultsCount++;

        // Counted before tested: with a cap of 3 the fourth call takes an item but returns null.
        if (resultsCount > getMaxResults()) {
            return null;
        }

        return toRecord(mediaData);
    }

    private boolean loadNextPage() throws Throwable {
        // Returns false when no further page exists, and readImpl() then returns null.
        if (mediaFeed.getPagination().hasNextPage()) {
            mediaFeed = instagram.getRecentMediaNextPage(mediaFeed.getPagination());
            mediaDataFeedList.clear();
            // The new page is read from index 0; resultsCount is not reset, so the cap covers all
            // pages.
            pageIndex = 0;
            mediaDataFeedList = mediaFeed.getData();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void open() throws DataException {
        super.open();

        try {
            this.instagram = new Instagram(getToken());
            String userID;
            // The search may return several accounts; findUserId keeps only an exact,
            // case-sensitive match on the name.
            userID = findUserId(instagram.searchUser(username).getUserList());

            if (userID != null) {
                mediaFeed = instagram.getRecentMediaFeed(userID);
                mediaDataFeedList = mediaFeed.getData();

                resultsCount = 0;
                pageIndex = 0;
            }
        } catch (Throwable e) {
            throw exception(e);
        }
    }

    private String findUserId(List<UserFeedData> searchResults) {
        // Returns the id of the first exact match in result order; later matches are ignored, and
        // no match gives null.
        for (UserFeedData userFeedData : searchResults) {
            if (userFeedData.getUserName().equals(username)) {
                return userFeedData.getId();
            }
        }
        return null;
    }

    @Override
    public void close() throws DataException {
        this.instagram = null;
        this.pageIndex = 0;
        // The list is only assigned when a user id was found in open(), so it may be null; it is
        // left null so that a reopen finding no user reads nothing rather than this feed's next page.
        if (mediaDataFeedList != null) {
            this.mediaDataFeedList.clear();
        }
        this.mediaDataFeedList = null;

        this.resultsCount = 0;
        super.close();
    }

    @Override
    public DataException addExceptionProperties(DataException exception) {
        // Adds the username to the token, current page, cap and count recorded on the exception.
        exception.set("InstagramUserMediaReader.token", getToken().getToken());
        exception.set("InstagramUserMediaReader.mediaDataFeedList", mediaDataFeedList);
        exception.set("InstagramUserMediaReader.maxResults", getMaxResults());
        exception.set("InstagramUserMediaReader.resultsCount", resultsCount);
        exception.set("InstagramUserMediaReader.username", username);
        return super.addExceptionProperties(exception);
    }

}
