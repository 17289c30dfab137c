/*
 * Reads recent media carrying a given tag, one Record per item, following the feed's pagination
 * until it ends or the cap is hit. open() uses the tag set at construction or through setTagName()
 * to fetch the first page and zero the counters. readImpl() indexes into the current page and
 * calls loadNextPage() when it runs out. close() clears the list and counters. setTagName() calls
 * assertNotOpened() before it changes the tag.
 */
package com.mirotro.datapipeline.instagram;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.internal.lang.Util;

import java.util.List;

import org.jinstagram.Instagram;
import org.jinstagram.entity.users.feed.MediaFeed;
import org.jinstagram.entity.users.feed.MediaFeedData;

public class InstagramTagMediaReader extends InstagramMediaReader {

    private String tagName;
    private int resultsCount;
    private Instagram instagram;
    private List<MediaFeedData> mediaDataFeedList;
    private int pageIndex;
    private MediaFeed mediaFeed;

    /**
     * The tag is stored as given; only setTagName() checks it for null or empty.
     */
    public InstagramTagMediaReader(String apiKey, String apiSecret, String tagName, int maxResults) {
        super(apiKey, apiSecret, maxResults);

        this.tagName = tagName;
    }

    public InstagramTagMediaReader setTagName(String tagName) {
        // The empty check comes before assertNotOpened(), so an empty tag is reported whatever the
        // reader's state.
        if (Util.isEmpty(tagName)) {
            throw exception("tagName is null or empty").set("tagName", tagName);
        }
        assertNotOpened();

        this.tagName = tagName;
        return this;
    }

    public String getTagName() {
        return tagName;
    }

    @Override
    protected Record readImpl() throws Throwable {
        // The page is used up when the index equals its size; an empty page triggers a load
        // straight away.
        if (pageIndex == mediaDataFeedList.size()) {
            if (loadNextPage() == false) {
                return null;
            }
        }
        MediaFeedData mediaData = mediaDataFeedList.get(pageIndex);
        pageIndex++;
        resultsCount++;

        // Counted before tested: with a cap of 10 the eleventh call takes an item and returns
        // null.
        if (resultsCount > getMaxResults()) {
            return null;
        }

        return toRecord(mediaData);
    }

    private boolean loadNextPage() throws Throwable {
        if (this.mediaFeed.getPagination().hasNextPage()) {
            // Later pages come from getRecentMediaNextPage with the current page's pagination, not
            // from another tag query.
            mediaFeed = instagram.getRecentMediaNextPage(mediaFeed.getPagination());
            mediaDataFeedList.clear();
            // Reading restarts at the head of the new page while resultsCount keeps counting
            // across pages.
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
            mediaFeed = instagram.getRecentMediaFeedTags(tagName);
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
        // Adds the tag alongside the token, current page, cap and count.
        exception.set("InstagramTagMediaReader.token", getToken().getToken());
        exception.set("InstagramTagMediaReader.mediaDataFeedList", mediaDataFeedList);
        exception.set("InstagramTagMediaReader.maxResults", getMaxResults());
        exception.set("InstagramTagMediaReader.resultsCount", resultsCount);
        exception.set("InstagramTagMediaReader.tagName", tagName);
        return super.addExceptionProperties(exception);
    }

}
