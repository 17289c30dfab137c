/*
 * Base for readers whose tweets are pushed by a stream listener rather than pulled. A bounded
 * queue hands the records to readImpl(). open() clears what is left from an earlier run and passes
 * the provider's stream to the subclass's listen(). The listener calls putTweet() for each status
 * and setException() on errors. readImpl() blocks on the queue until a record arrives. The shared
 * EOF record marks the end; close() puts it, and setException() offers it. The exception field is
 * volatile because the side that sets it may not be the thread that calls readImpl().
 */
package com.mirotro.datapipeline.twitter;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.Record;

import java.util.concurrent.LinkedBlockingQueue;

import twitter4j.Status;
import twitter4j.TwitterStream;

abstract public class TwitterStreamReader extends DataReader {

    /**
     * Checked by identity (==), so an empty record converted from a tweet never ends reading.
     */
    protected static final Record EOF = new Record();

    /**
     * Capacity 256: when the queue is full, putTweet() blocks its caller until readImpl() takes a
     * record.
     */
    private final LinkedBlockingQueue<Record> recordQueue = new LinkedBlockingQueue<Record>(256);

    protected final TwitterStreamProvider provider;
    protected IEntityExpansionPolicy entityExpansionPolicy = EntityExpansionPolicy.TO_STRING;
    protected ITwitterConverter converter = ITwitterConverter.DEFAULT;
    protected volatile DataException exception;

    public TwitterStreamReader(TwitterStreamProvider provider) {
        super();
        this.provider = provider;
    }

    public TwitterStreamReader(String consumerKey, String consumerSecret) {
        provider = new TwitterStreamProvider(consumerKey, consumerSecret);
    }

    public TwitterStreamReader(String consumerKey, String consumerSecret, String accessToken, String accessTokenSecret) {
        provider = new TwitterStreamProvider(consumerKey, consumerSecret, accessToken, accessTokenSecret);
    }

    public TwitterStreamProvider getProvider() {
        return provider;
    }

    public IEntityExpansionPolicy getEntityExpansionPolicy() {
        return entityExpansionPolicy;
    }

    public TwitterStreamReader setEntityExpansionPolicy(IEntityExpansionPolicy entityExpansionPolicy) {
        this.entityExpansionPolicy = entityExpansionPolicy;
        return this;
    }

    public ITwitterConverter getConverter() {
        return converter;
    }

    public TwitterStreamReader setConverter(ITwitterConverter converter) {
        this.converter = converter;
        return this;
    }

    @Override
    public void open() throws DataException {
        super.open();
        // Drops the end marker and any error left by an earlier close, so a reopened reader reads
        // the new stream.
        recordQueue.clear();
        exception = null;

        TwitterStream twitterStream = getProvider().getTwitterStream();
        listen(twitterStream);
    }

    @Override
    public void close() throws DataException {
        super.close();

        // The provider is shut first, then unread tweets are dropped. This frees room, so putting
        // EOF does not block, and a reader waiting in take() wakes and gets null.
        getProvider().close();
        recordQueue.clear();
        try {
            recordQueue.put(EOF);
        } catch (InterruptedException e) {
            throw exception(e);
        }
    }

    @Override
    public int available() throws DataException {
        // Records that are queued but not yet read count as available.
        return super.available() + recordQueue.size();
    }

    protected abstract void listen(TwitterStream twitterStream);

    protected void putTweet(Status status) {
        try {
            Record record = new Record();
            converter.tweetToRecord(status, record, entityExpansionPolicy);
            recordQueue.put(record);
        } catch (Throwable e) {
            // Restores the interrupt flag that put() cleared. The stored error is raised by a
            // later readImpl() call.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            this.exception = DataException.wrap(e);
        }
    }

    protected DataException setException(Throwable e) {
        this.exception = DataException.wrap(e);
        // Wakes a reader waiting in take(), which then raises the error.
        recordQueue.offer(EOF);
        return this.exception;
    }
    
    @Override
    protected Record readImpl() throws Throwable {
        // Checked before blocking and again after, since setException() wakes a waiting take().
        if (exception != null) {
            throw exception;
        }

        Record record = recordQueue.take();
        if (exception != null) {
            throw exception;
        } else if (record == EOF) {
            return null;
        } else {
            return record;
        }
    }

    @Override
    public DataException addExceptionProperties(DataException e) {
        DataException de = super.addExceptionProperties(e);

        if (provider != null) {
            provider.addExceptionProperties(de);
        }
        
        de.set("TwitterStreamReader.entityExpansionPolicy", entityExpansionPolicy);
        de.set("TwitterStreamReader.converter", converter);
        de.set("TwitterStreamReader.recordQueue.size", recordQueue.size());

        return de;
    }

}
