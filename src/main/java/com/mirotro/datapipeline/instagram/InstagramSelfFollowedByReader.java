/*
 * Streams the users who follow the authenticated account, one record per user. open looks up the
 * current user's id and loads the first page of that user's followers. readImpl walks the page
 * through index and fetches the next page once it is used up. The stream ends when the pagination
 * runs out or maxResults records have been returned. toRecord, getToken and getMaxResults come
 * from the superclass.
 */
package com.mirotro.datapipeline.instagram;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Record;

import java.util.List;

import org.jinstagram.Instagram;
import org.jinstagram.entity.users.feed.UserFeed;
import org.jinstagram.entity.users.feed.UserFeedData;

public class InstagramSelfFollowedByReader extends InstagramSelfReader {
    /**
     * Users handed out since open, compared with maxResults after each increment.
     */
    private int resultsCount = 0;
    private Instagram instagram;
    private List<UserFeedData> users;
    private int index;
    private UserFeed feed;

    public InstagramSelfFollowedByReader(String apiKey, String apiSecret, int maxResults) {
        super(apiKey, apiSecret, maxResults);
    }

    @Override
    protected Record readImpl() throws Throwable {
        // Null when open did not load a follower feed, so nothing is read.
        if (this.users == null) {
            return null;
        } else {
            if (this.index == this.users.size()) {
                boolean fetched = false;
                // Only the following page of the same feed is tried; there is no other source to
                // fall back on, so a used-up last page ends the stream.
                if (this.feed.getPagination().hasNextPage()) {
                    this.feed = this.instagram.getUserFollowedByListNextPage(this.feed.getPagination());
                    this.users.clear();
                    this.index = 0;
                    this.users = this.feed.getUserList();
                    fetched = true;
                }

                if (!fetched) {
                    return null;
                }
            }

            UserFeedData data = this.users.get(this.index);
            ++this.index;
            ++this.resultsCount;
            // The user is consumed before the limit check, so with maxResults 3 the fourth read
            // returns null.
            if (this.resultsCount > this.getMaxResults()) {
                return null;
            } else {
                return this.toRecord(data);
            }
        }
    }

    /**
     * Loads the next page of followers and resets index, returning false at the last page; these
     * are the same steps readImpl performs inline.
     */
    private boolean fetchNextPage() throws Throwable {
        if (this.feed.getPagination().hasNextPage()) {
            this.feed = this.instagram.getUserFollowedByListNextPage(this.feed.getPagination());
            this.users.clear();
            this.index = 0;
            this.users = this.feed.getUserList();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void open() throws DataException {
        super.open();

        try {
            this.instagram = new Instagram(this.getToken());
            String userId;
            // A null id leaves feed and users as they were, which on a first open means unset.
            if ((userId = this.instagram.getCurrentUserInfo().getData().getId()) != null) {
                this.feed = this.instagram.getUserFollowedByList(userId);
                this.users = this.feed.getUserList();
                this.resultsCount = 0;
                this.index = 0;
            }

        } catch (Throwable e) {
            throw this.exception(e);
        }
    }

    @Override
    public void close() throws DataException {
        this.instagram = null;
        this.index = 0;
        // users is null when open never loaded a feed.
        if (this.users != null) {
            this.users.clear();
        }

        this.resultsCount = 0;
        super.close();
    }

    @Override
    public DataException addExceptionProperties(DataException exception) {
        // The reader's own state is added before the superclass adds its own.
        exception.set("InstagramSelfFollowedByReader.token", this.getToken().getToken());
        exception.set("InstagramSelfFollowedByReader.userFeedDataList", this.users);
        exception.set("InstagramSelfFollowedByReader.maxResults", this.getMaxResults());
        exception.set("InstagramSelfFollowedByReader.resultsCount", this.resultsCount);
        return super.addExceptionProperties(exception);
    }
}
