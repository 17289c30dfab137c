/*
 * Reads the accounts followed by the user who owns the access token, one Record per account,
 * across pages of the follow list. open() looks up the current user's id, fetches the first page
 * and zeroes the counters. readImpl() walks the current page by index and calls loadNextPage()
 * once the index reaches the page size. close() clears the list and counters. readImpl() and
 * loadNextPage() rely on open() having set instagram, userFeed and userFeedDataList, and the
 * running count caps output at getMaxResults().
 */
package com.mirotro.datapipeline.instagram;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Record;

import java.util.List;

import org.jinstagram.Instagram;
import org.jinstagram.entity.users.feed.UserFeed;
import org.jinstagram.entity.users.feed.UserFeedData;

public class InstagramSelfFollowsReader extends InstagramSelfReader {

    /**
     * Items taken since open(), across all pages, including the one that crosses the cap.
     */
    private int resultsCount;
    private Instagram instagram;
    private List<UserFeedData> userFeedDataList;
    private int pageIndex;
    private UserFeed userFeed;

    public InstagramSelfFollowsReader(String token, String secret, int maxResults) {
        super(token, secret, maxResults);
    }

    protected Record readImpl() throws Throwable {
        // The list stays null when open() got no user id, so the reader yields nothing.
        if (userFeedDataList == null) {
            return null;
        }

        // An index equal to the size means the page is used up; an empty page reaches this at once
        // and goes straight to a page load.
        if (pageIndex == userFeedDataList.size()) {
            if (loadNextPage() == false) {
                return null;
            }
        }

        UserFeedData userFeedData = userFeedDataList.get(pageIndex);
        pageIndex++;
        resultsCount++;
        // The count rises before this test, so with a cap of 2 the third call takes an item,
        // counts 3 and returns null instead; a cap of 0 yields no record.
        if (resultsCount > getMaxResults())
            return null;

        return toRecord(userFeedData);
    }

    private boolean loadNextPage() throws Throwable {

        // Returns false when the current page reports no further page, which readImpl() turns into
        // null.
        if (userFeed.getPagination().hasNextPage()) {
            userFeed = instagram.getUserFollowListNextPage(userFeed.getPagination());
            userFeedDataList.clear();
            // The new page is read from index 0, while resultsCount carries on so the cap spans
            // all pages.
            pageIndex = 0;
            userFeedDataList = userFeed.getUserList();
            return true;
        } else
            return false;
    }

    @Override
    public void open() throws DataException {
        super.open();

        try {
            this.instagram = new Instagram(getToken());
            String userID;

            userID = instagram.getCurrentUserInfo().getData().getId();

            if (userID != null) {
                userFeed = instagram.getUserFollowList(userID);
                userFeedDataList = userFeed.getUserList();

                resultsCount = 0;
                pageIndex = 0;
            }

        } catch (Throwable e) {
            throw exception(e);
        }
    }

    @Override
    public void close() throws DataException {
        this.instagram = null;
        this.pageIndex = 0;
        if (userFeedDataList != null) {
            userFeedDataList.clear();
        }

        this.resultsCount = 0;
        super.close();
    }

    @Override
    public DataException addExceptionProperties(DataException exception) {
        // Records the token string, current page, cap and count on the exception before the parent
        // adds its own.
        exception.set("InstagramSelfFollowsReader.token", getToken().getToken());
        exception.set("InstagramSelfFollowsReader.userFeedDataList", userFeedDataList);
        exception.set("InstagramSelfFollowsReader.maxResults", getMaxResults());
        exception.set("InstagramSelfFollowsReader.resultsCount", resultsCount);
        return super.addExceptionProperties(exception);
    }

}
