/*
 * Reads the token owner's recent media, one Record per item, paging through the feed as items run
 * out. open() fetches the first page into mediaFeed and mediaDataFeedList and zeroes the counters.
 * readImpl() indexes into that list, loads the next page through loadNextPage() when the index
 * reaches its size, and stops at getMaxResults(). close() clears the list and counters. readImpl()
 * needs open() to have run first, as it reads the list directly.
 */
package com.mirotro.datapipeline.instagram;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Record;

import java.util.List;

import org.jinstagram.Instagram;
import org.jinstagram.entity.users.feed.MediaFeed;
import org.jinstagram.entity.users.feed.MediaFeedData;

public class InstagramSelfMediaReader extends InstagramMediaReader {

    private int resultsCount;
    private Instagram instagram;
    private List<MediaFeedData> mediaDataFeedList;
    private int pageIndex;
    private MediaFeed mediaFeed;

    public InstagramSelfMediaReader(String token, String secret, int maxResults) {
        super(token, secret, maxResults);
    }

    protected Record readImpl() throws Throwable {
        // Equal index and size mean the current page is exhausted; an empty first page goes
        // straight to a page load.
        if (pageIndex == mediaDataFeedList.size()) {
            if (loadNextPage() == false) {
                return null;
            }
        }

        MediaFeedData mediaData = mediaDataFeedList.get(pageIndex);
        pageIndex++;
        resultsCount++;

        // The item is taken and counted before this test, so with a cap of 5 the sixth call
        // returns null.
        if (resultsCount > getMaxResults()) {
            return null;
        }

        return toRecord(mediaData);
    }

    private boolean loadNextPage() throws Throwable {
        // Returns false when the feed reports no further page, which ends reading with null.
        if (mediaFeed.getPagination().hasNextPage()) {
            mediaFeed = instagram.getRecentMediaNextPage(mediaFeed.getPagination());
            mediaDataFeedList.clear();
            // The new page starts at index 0; resultsCount is kept, so the cap counts items over
            // every page.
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
            this.mediaFeed = instagram.getUserRecentMedia();
            mediaDataFeedList = mediaFeed.getData();

            resultsCount = 0;
            pageIndex = 0;

        } catch (Throwable e) {
            throw exception(e);
        }
    }

    @Override
    public void close() throws DataException {
        this.instagram = null;
        this.pageIndex = 0;
        if (mediaDataFeedList != null) mediaDataFeedList.clear();
        this.resultsCount = 0;
        super.close();
    }

    @Override
    public DataException addExceptionProperties(DataException exception) {
        // Records token, current page, cap and count on the exception, then lets the parent add
        // its own.
        exception.set("InstagramSelfMediaReader.token", getToken().getToken());
        exception.set("InstagramSelfMediaReader.mediaDataFeedList", mediaDataFeedList);
        exception.set("InstagramSelfMediaReader.maxResults", getMaxResults());
        exception.set("InstagramSelfMediaReader.resultsCount", resultsCount);
        return super.addExceptionProperties(exception);
    }

}
