/*
 * Reads tweets from the Twitter streaming filter endpoint and forwards each matching status to the
 * base reader through putTweet. The base class passes a stream to listen, which registers a
 * listener and then starts filtering with a query built from the follow, track, locations and
 * language settings. Those setters therefore take effect only if they are called before listen
 * runs. Stream errors and stall warnings go to setException, and track limitation notices add to a
 * running count of missed tweets. close unregisters the listener before the base class closes, and
 * any late status from that listener is dropped.
 */
package com.mirotro.datapipeline.twitter;

import com.mirotro.datapipeline.core.DataException;

import java.util.Arrays;

import twitter4j.FilterQuery;
import twitter4j.StallWarning;
import twitter4j.Status;
import twitter4j.StatusAdapter;
import twitter4j.StatusListener;
import twitter4j.TwitterStream;

public class TwitterFilterStreamReader extends TwitterStreamReader {

	/**
	 * Passed into the filter query as held and recorded among the exception properties.
	 */
	private int count;
	private long[] follow;
	private String[] track;
	private double[][] locations;
	private String[] language;
	/**
	 * When true, a track limitation notice becomes a reader error; when false, the notice only
	 * adds to missedTweets.
	 */
	private boolean failOnLimitationNotice;
	
	/**
	 * Sum of the statuses reported as limited across all notices; neither listen nor close resets
	 * it, so it keeps growing for the reader's lifetime.
	 */
	private long missedTweets;
	
	/**
	 * Volatile because close clears it on the caller's thread while onStatus reads it on the
	 * stream's callback thread, and the identity check there depends on seeing the null.
	 */
	private volatile StatusListener listener;
	private TwitterStream stream;
	
	
	
	public TwitterFilterStreamReader(TwitterStreamProvider provider) {
		super(provider);
	}

	public TwitterFilterStreamReader(String consumerKey, String consumerSecret) {
		super(consumerKey, consumerSecret);
	}

	public TwitterFilterStreamReader(String consumerKey, String consumerSecret, String accessToken,
			String accessTokenSecret) {
		super(consumerKey, consumerSecret, accessToken, accessTokenSecret);
	}
	
	public long[] getFollow() {
		return follow;
	}
	
	public TwitterFilterStreamReader setFollow(long... follow) {
		this.follow = follow;
		return this;
	}

	public String[] getTrack() {
		return track;
	}

	public TwitterFilterStreamReader setTrack(String... track) {
		this.track = track;
		return this;
	}

	public double[][] getLocations() {
		return locations;
	}

	public TwitterFilterStreamReader setLocations(double[]... locations) {
		this.locations = locations;
		return this;
	}

	public String[] getLanguage() {
		return language;
	}

	public TwitterFilterStreamReader setLanguage(String... language) {
		this.language = language;
		return this;
	}

	
	public boolean isFailOnLimitationNotice() {
		return failOnLimitationNotice;
	}


	public TwitterFilterStreamReader setFailOnLimitationNotice(boolean failOnLimitationNotice) {
		this.failOnLimitationNotice = failOnLimitationNotice;
		return this;
	}

	public long getMissedTweets() {
		return missedTweets;
	}
	
	@Override
	protected void listen(TwitterStream stream) {
		this.stream = stream;
		
		listener = new StatusAdapter() {
			@Override
			public void onStatus(Status status) {
				// A status of a stream closed before the reader was opened again is dropped.
				if (listener == this) {
					TwitterFilterStreamReader.this.putTweet(status);
				}
			}
			
			@Override
			public void onException(Exception e) {
				setException(e);
			}

            @Override
            public void onStallWarning(StallWarning warning) {
                setException(new DataException("Connection stall for twitter stream API"))
                	.set("warning", warning);
            }
            
            @Override
            public void onTrackLimitationNotice(int numberOfLimitedStatuses) {
            	// The count is added before deciding whether to fail, so it stays accurate
            	// whichever way failOnLimitationNotice is set; for example, notices of 3 and then
            	// 5 leave missedTweets at 8.
            	missedTweets += numberOfLimitedStatuses;
            	
                DataException ex = new DataException("API limit for twitter stream reached")
                		.set("numberOfCalls", numberOfLimitedStatuses);
                
                if (failOnLimitationNotice)
                	setException(ex);
            }
		};
		
		// Registered before filter is called, so the listener is already attached when the query
		// starts.
		stream.addListener(listener);
		
		stream.filter(new FilterQuery(count, follow, track, locations, language));
	}
	
	
	@Override
	public void close() throws DataException {
		// The two null checks make close harmless before listen has run and on a repeated call,
		// because a second call finds listener null and goes straight to the base close.
		if (stream != null && listener != null) {
			stream.removeListener(listener);
			listener = null;
		}
		
		super.close();
	}

	@Override
	public DataException addExceptionProperties(DataException exception) {
		exception = super.addExceptionProperties(exception);
		exception.set("TwitterFilterStreamReader.count", count);
		exception.set("TwitterFilterStreamReader.follow", follow == null ? null : Arrays.asList(follow));
		exception.set("TwitterFilterStreamReader.track", track == null ? null : Arrays.asList(track));
		exception.set("TwitterFilterStreamReader.locations", locations == null ? null : Arrays.asList(locations));
		exception.set("TwitterFilterStreamReader.language", language == null ? null : Arrays.asList(language));
		exception.set("TwitterFilterStreamReader.failOnLimitationNotice", failOnLimitationNotice);
		exception.set("TwitterFilterStreamReader.missedTweets", missedTweets);
		return exception;
	}
	
}
