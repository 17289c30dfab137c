/*
 * Streams recent media posted at locations near a coordinate, one record per media item. open
 * searches for locations around the latitude and longitude, pushes them onto pendingLocations and
 * loads the first page of media for the first location whose id is not "0". readImpl walks the
 * current page through mediaIndex and follows the feed's pagination. When a location's pages run
 * out, it pops further locations until one has media. The stream ends after the last location or
 * once maxResults records have been returned, and close resets the cursor state so that open can
 * start over.
 */
package com.mirotro.datapipeline.instagram;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Record;

import java.util.List;
import java.util.Stack;

import org.jinstagram.Instagram;
import org.jinstagram.entity.common.Location;
import org.jinstagram.entity.locations.LocationSearchFeed;
import org.jinstagram.entity.users.feed.MediaFeed;
import org.jinstagram.entity.users.feed.MediaFeedData;

public class InstagramLocationMediaReader extends InstagramMediaReader {
    /**
     * Search radius passed to searchLocation; one value shared by all instances.
     */
    private static final int searchDistance = 750;
    private double latitude;
    private double longitude;
    /**
     * Records handed out since open; it is incremented before being compared with maxResults.
     */
    private int resultsCount = 0;
    private Instagram instagram;
    private List<MediaFeedData> mediaData;
    /**
     * Position of the next item in mediaData; it equals the list's size once the page is used up.
     */
    private int mediaIndex;
    private MediaFeed feed;
    /**
     * A stack, so locations are visited from the end of the search result's list back to its
     * start.
     */
    private Stack<Location> pendingLocations;

    public InstagramLocationMediaReader(String clientId, String clientSecret, double latitude, double longitude, int maxResults) {
        super(clientId, clientSecret, maxResults);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public InstagramLocationMediaReader setLatitude(double latitude) {
        // The coordinates are read only by open's location search, so they are fixed for the life
        // of an opened stream.
        this.assertNotOpened();
        this.latitude = latitude;
        return this;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public InstagramLocationMediaReader setLongitude(double longitude) {
        this.assertNotOpened();
        this.longitude = longitude;
        return this;
    }

    public double getLongitude() {
        return this.longitude;
    }

    @Override
    protected Record readImpl() throws Throwable {
        // Null when open found no location with a usable id, in which case nothing is read.
        if (this.mediaData == null) {
            return null;
        } else {
            // The current page is used up, so the next page of the same location's feed is tried
            // first.
            if (this.mediaIndex == this.mediaData.size()) {
                boolean fetched = false;
                if (this.feed.getPagination().hasNextPage()) {
                    this.feed = this.instagram.getRecentMediaNextPage(this.feed.getPagination());
                    this.mediaData.clear();
                    this.mediaIndex = 0;
                    this.mediaData = this.feed.getData();
                    fetched = true;
                }

                if (!fetched) {
                    if (this.pendingLocations.empty()) {
                        return null;
                    }

                    // move on to the next location until one yields media
                    while(!this.pendingLocations.empty()) {
                        String locationId;
                        if ((locationId = this.nextLocationId()) != null) {
                            this.feed = this.instagram.getRecentMediaByLocation(locationId);
                            this.mediaData.clear();
                            this.mediaIndex = 0;
                            this.mediaData = this.feed.getData();
                        }

                        // Stops at the first location whose first page holds media; a location
                        // whose first page is empty is passed over without its later pages being
                        // asked for.
                        if (!this.mediaData.isEmpty()) {
                            break;
                        }
                    }

                    // Every remaining location was tried without yielding media, or only ids of "0"
                    // were left and the used-up page is still held, so the stream ends.
                    if (this.mediaIndex == this.mediaData.size()) {
                        return null;
                    }
                }
            }

            MediaFeedData data = this.mediaData.get(this.mediaIndex);
            ++this.mediaIndex;
            ++this.resultsCount;
            // The item is consumed before the check, so with maxResults 2 the third read returns
            // null. A maxResults of 0, which the base constructor stores for any non-positive
            // value, ends the stream at the first read.
            if (this.resultsCount > this.getMaxResults()) {
                return null;
            } else {
                return this.toRecord(data);
            }
        }
    }

    /**
     * Loads the next page of the current feed and resets mediaIndex, returning false when the
     * pagination has no further page; these are the same steps readImpl performs inline.
     */
    private boolean fetchNextPage() throws Throwable {
        if (this.feed.getPagination().hasNextPage()) {
            this.feed = this.instagram.getRecentMediaNextPage(this.feed.getPagination());
            this.mediaData.clear();
            this.mediaIndex = 0;
            this.mediaData = this.feed.getData();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void open() throws DataException {
        super.open();

        // Failures in the remote search or feed calls are rethrown as the DataException built by
        // exception(e).
        try {
            this.instagram = new Instagram(this.getToken());
            LocationSearchFeed feed = this.instagram.searchLocation(this.latitude, this.longitude, searchDistance);
            this.pendingLocations = new Stack<>();
            this.pendingLocations.addAll(feed.getLocationList());
            String locationId;
            // If the search found no locations, or only ones with id "0", feed and mediaData are
            // not loaded here.
            if ((locationId = this.nextLocationId()) != null) {
                this.feed = this.instagram.getRecentMediaByLocation(locationId);
                this.mediaData = this.feed.getData();
                this.resultsCount = 0;
                this.mediaIndex = 0;
            }

        } catch (Throwable e) {
            throw this.exception(e);
        }
    }

    // pops locations until one with an id other than "0" is found
    private String nextLocationId() {
        String locationId = null;

        // Resetting locationId inside the loop makes the method return null rather than "0" when
        // the stack runs out on a "0" id.
        while(!this.pendingLocations.empty() && (locationId = this.pendingLocations.pop().getId()).equals("0")) {
            locationId = null;
        }

        return locationId;
    }

    @Override
    public void close() throws DataException {
        this.instagram = null;
        // The null check covers close running without open having reached the location search.
        if (this.pendingLocations != null) this.pendingLocations.clear();
        this.mediaIndex = 0;
        // Null when open found no usable location; left null so that a reopen finding none reads
        // nothing rather than this feed's next page.
        if (this.mediaData != null) {
            this.mediaData.clear();
        }
        this.mediaData = null;

        this.resultsCount = 0;
        super.close();
    }

    @Override
    public DataException addExceptionProperties(DataException exception) {
        // The reader's own state is added before the base class adds its own; mediaData may be
        // null at this point.
        exception.set("InstagramLocationMediaReader.token", this.getToken().getToken());
        exception.set("InstagramLocationMediaReader.mediaDataFeedList", this.mediaData);
        exception.set("InstagramLocationMediaReader.maxResults", this.getMaxResults());
        exception.set("InstagramLocationMediaReader.resultsCount", this.resultsCount);
        exception.set("InstagramLocationMediaReader.latitude", this.latitude);
        exception.set("InstagramLocationMediaReader.longitude", this.longitude);
        return super.addExceptionProperties(exception);
    }
}
