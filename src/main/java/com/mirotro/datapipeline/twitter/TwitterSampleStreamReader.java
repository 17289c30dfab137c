/*
 * Feeds statuses from Twitter's sample stream into the buffering machinery of TwitterStreamReader.
 * listen is given a stream and registers a listener that passes each status to putTweet. The same
 * listener turns errors, stall warnings and track-limitation notices into exceptions stored
 * through setException. listen then starts sampling. close detaches that listener before the base
 * class closes.
 */
package com.mirotro.datapipeline.twitter;

import com.mirotro.datapipeline.core.DataException;

import twitter4j.StallWarning;
import twitter4j.Status;
import twitter4j.StatusAdapter;
import twitter4j.StatusListener;
import twitter4j.TwitterStream;

public class TwitterSampleStreamReader extends TwitterStreamReader {
	/**
	 * Volatile because stream threads read it to tell whether their listener is still the current
	 * one.
	 */
	private volatile StatusListener statusListener;
	private TwitterStream twitterStream;

	public TwitterSampleStreamReader(String consumerKey, String consumerSecret) {
		super(consumerKey, consumerSecret);
	}

	public TwitterSampleStreamReader(String consumerKey, String consumerSecret, String accessToken,
			String accessTokenSecret) {
		super(consumerKey, consumerSecret, accessToken, accessTokenSecret);
	}

	public TwitterSampleStreamReader(TwitterStreamProvider provider) {
		super(provider);
	}

	@Override
	protected void listen(TwitterStream twitterStream) {
		this.twitterStream = twitterStream;
		statusListener = new StatusAdapter() {
			@Override
			public void onStatus(Status status) {
				// A status of a stream closed before the reader was opened again is dropped.
				if (statusListener == this) {
					TwitterSampleStreamReader.this.putTweet(status);
				}
			}

			@Override
			public void onException(Exception e) {
				TwitterSampleStreamReader.this.setException(e);
			}

			@Override
			public void onStallWarning(StallWarning warning) {
				// The stall warning is attached to the exception so its details can be inspected.
				TwitterSampleStreamReader.this.setException(new DataException("Connection stall for twitter stream api"))
						.set("warning", warning);
			}

			@Override
			public void onTrackLimitationNotice(int numberOfLimitedStatuses) {
				// The count of limited statuses travels with the exception.
				TwitterSampleStreamReader.this.setException(new DataException("API limit for twitter stream reached"))
						.set("numberOfCalls", numberOfLimitedStatuses);
			}
		};
		twitterStream.addListener(statusListener);
		twitterStream.sample();
	}
	
	@Override
	public void close() throws DataException {
		if (twitterStream != null && statusListener != null) {
			this.twitterStream.removeListener(this.statusListener);
			// Nulling the field makes any status still arriving on the removed listener fail the
			// identity check and be dropped.
			this.statusListener = null;
		}
		super.close();
	}
}
