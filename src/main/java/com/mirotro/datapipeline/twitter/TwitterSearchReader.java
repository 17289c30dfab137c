/*
 * Reads tweets that match a search query as records, one page at a time, going from newer to older
 * tweets. open() builds a query for recent results, applies sinceId, and seeds the paging cursor
 * lowestId from maxId. readImpl() hands out tweets from the current page and calls fetchPage()
 * when the page is used up. fetchPage() asks for no more than the remaining budget, capped at 100,
 * and sets the query's max id just below the lowest id seen so far. It checks the rate limit
 * before each search and again when a search fails.
 */
package com.mirotro.datapipeline.twitter;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Record;

import java.util.List;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;
import twitter4j.TwitterException;

public class TwitterSearchReader extends TwitterReader {

    /**
     * Page size cap for one search request; each page asks for min(maxResultsRemaining, 100)
     * tweets.
     */
    private static final int MAX_PAGE_SIZE = 100;
    
    private final String searchQuery;
    private final int maxResults;
    /**
     * Budget that goes down by each page's actual tweet count; at zero or below, fetchPage()
     * returns null and reading ends. For example, maxResults 250 gives requests of 100, 100 and
     * then 50.
     */
    private int maxResultsRemaining;
    private long maxId = -1;
    private long sinceId = -1;
    
    /**
     * Smallest tweet id seen so far, or -1 before any. Each later request asks for ids up to
     * lowestId - 1, which moves paging further back.
     */
    private long lowestId = -1;
    private Query query;
    private QueryResult currentResult;
    private int nextTweetIndex;
    private Status currentTweet;

    public TwitterSearchReader(TwitterProvider provider, String searchQuery, int maxResults) {
        super("search", "/search/tweets", provider);
        this.searchQuery = searchQuery;
        this.maxResults = maxResults;
        this.maxResultsRemaining = maxResults;
    }

    public TwitterSearchReader(String consumerKey, String consumerSecret, String searchQuery, int maxResults) {
        super("search", "/search/tweets", consumerKey, consumerSecret);
        this.searchQuery = searchQuery;
        this.maxResults = maxResults;
        this.maxResultsRemaining = maxResults;
    }

    public TwitterSearchReader(String consumerKey, String consumerSecret, String accessToken,
            String accessTokenSecret, String searchQuery, int maxResults) {
        super("search", "/search/tweets", consumerKey, consumerSecret, accessToken, accessTokenSecret);
        this.searchQuery = searchQuery;
        this.maxResults = maxResults;
        this.maxResultsRemaining = maxResults;
    }

    public long getMaxId() {
        return maxId;
    }

    public TwitterSearchReader setMaxId(long maxId) {
        assertNotOpened();
        this.maxId = maxId;
        return this;
    }

    public long getSinceId() {
        return sinceId;
    }

    public TwitterSearchReader setSinceId(long sinceId) {
        assertNotOpened();
        this.sinceId = sinceId;
        return this;
    }
    
    @Override
    public void open() throws DataException {
        super.open();
        
        try {
            query = new Query(searchQuery);
            query.resultType(Query.ResultType.recent);
            // maxId seeds the cursor only while lowestId is still -1, so a reopened reader keeps
            // the lowest id it has already reached.
            if (maxId != -1 && lowestId == -1) {
                lowestId = maxId;
            }
            if (sinceId != -1) {
                query.setSinceId(sinceId);
            }
        } catch (Throwable e) {
            throw exception(e);
        }
    }
    
    @Override
    public void close() throws DataException {
        super.close();
    }
    
    @Override
    public TwitterSearchReader setApiLimitPolicy(IApiLimitPolicy apiLimitPolicy) {
        return (TwitterSearchReader)super.setApiLimitPolicy(apiLimitPolicy);
    }
    
    private QueryResult fetchPage() throws Throwable {
        for (;;) {
            // Each pass starts with the flag cleared, so a retry after a wait is not still marked
            // as over the limit.
            setRateLimitExceeded(false);
            
            if (maxResultsRemaining <= 0) {
                return null;
            }

            // If the last known limit shows no calls left and the reset time has not passed,
            // onRateLimitExceeded() decides what happens: true goes on to search on this pass,
            // false ends reading.
            if (getRateLimit(true).getLimitRemaining() == 0
                    && getRateLimit().getLimitResetTime() > System.currentTimeMillis()) {
                if (onRateLimitExceeded()) {
                    setRateLimitExceeded(false);
                } else {
                    return null;
                }
            }
            
            int count = Math.min(maxResultsRemaining, MAX_PAGE_SIZE);
            
            query.setCount(count);
            // With no maxId and no page fetched yet, no max id is set, so the first request gets
            // the newest matches.
            if (lowestId != -1) {
                query.setMaxId(lowestId - 1);
            }
            try {
                QueryResult result = getProvider().getTwitter().search(query);
                // Scans the whole page for its smallest id instead of trusting the order, so the
                // next request starts below every tweet returned.
                for (Status tweet : result.getTweets()) {
                    long tweetId = tweet.getId();
                    if (lowestId == -1 || tweetId < lowestId) {
                        lowestId = tweetId;
                    }
                }
                // Subtracts what actually came back, not the count asked for. An empty page leaves
                // the budget unchanged.
                maxResultsRemaining -= result.getTweets().size();
                
                setRateLimit(result.getRateLimitStatus());
                
                nextTweetIndex = 0;
                return result;
            } catch (TwitterException e) {
                // The rate limit is read from the failure. When it shows no calls left, true from
                // onRateLimitExceeded() retries the same request and false ends reading. Any other
                // error is rethrown.
                setRateLimit(e);
                if (getRateLimit().getLimitRemaining() == 0) {
                    if (onRateLimitExceeded()) {
                        continue;
                    } else {
                        return null;
                    }
                }
                throw e;
            }
        }
    }

    @Override
    protected Record readImpl() throws Throwable {
        // A new page is needed when none has been fetched or every tweet of the current one has
        // been returned.
        if (currentResult == null || nextTweetIndex >= currentResult.getTweets().size()) {
            currentResult = fetchPage();
            if (currentResult == null) {
                return null;
            }
        }

        List<Status> tweets = currentResult.getTweets();
        // Reached when fetchPage() returns an empty page; reading then ends.
        if (nextTweetIndex >= tweets.size()) {
            return null;
        }
        
        currentTweet = tweets.get(nextTweetIndex);
        nextTweetIndex++;
        
        Record record = new Record();
        getConverter().tweetToRecord(currentTweet, record, getEntityExpansionPolicy());
        return record;
    }
    
    @Override
    public DataException addExceptionProperties(DataException e) {
        DataException de = super.addExceptionProperties(e);

        // -1 marks that no page has been fetched yet.
        de.set(name + ".tweets.size", (currentResult == null ? -1 : currentResult.getTweets().size()));
        de.set(name + ".nextTweetIndex", nextTweetIndex);
        de.set(name + ".currentTweet", currentTweet);
        de.set(name + ".searchQuery", searchQuery);
        de.set(name + ".maxId", maxId);
        de.set(name + ".sinceId", sinceId);
        de.set(name + ".maxResults", maxResults);
        de.set(name + ".maxResultsRemaining", maxResultsRemaining);
        de.set(name + ".lowestId", lowestId);
        
        return de;
    }

}
