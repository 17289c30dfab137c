/*
 * Runs the Twitter readers, writers and providers against a TwitterApiStandIn created for each
 * test. Each test seeds it with users, tweets, follows, lists and rate limits. setUp points
 * twitter4j's OAuth2 token URL system property at it. The provider helpers point REST or stream
 * base URLs at it, so every provider a test uses passes through provider() or aliceStream().
 * tearDown stops the server and clears the property. Results are compared as lists of one field's
 * value per record, gathered by values().
 */
package com.mirotro.datapipeline.twitter;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirotro.datapipeline.Jobs;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.LimitReader;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;
import com.mirotro.datapipeline.job.Job;
import com.mirotro.datapipeline.memory.MemoryReader;
import com.mirotro.datapipeline.memory.MemoryWriter;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import twitter4j.TwitterException;

public class TwitterJobsTest {

    private TwitterApiStandIn api;

    @Before
    public void setUp() throws Exception {
        api = new TwitterApiStandIn("ck", "cs");
        // Only alice has an access token, "at". The user-auth helpers depend on this, and so does
        // the failing "unknown" token case.
        api.addUser(1, "alice").addUser(2, "bob").addUser(3, "carol").addUser(4, "dave").addAccessToken("alice", "at");
        // twitter4j reads its OAuth2 token URL from this system property, so app-only token
        // requests go to api instead of the real service.
        System.setProperty("twitter4j.oauth2.tokenURL", api.getTokenURL());
    }

    @After
    public void tearDown() {
        api.stop();
        // The property is JVM-wide, so it is cleared here to keep it from reaching later tests.
        System.clearProperty("twitter4j.oauth2.tokenURL");
    }

    /**
     * Returns the same provider after redirecting its REST calls, so that it can wrap a
     * constructor call directly.
     */
    private TwitterProvider provider(TwitterProvider provider) {
        provider.getConfig().setRestBaseURL(api.getRestBaseURL());
        return provider;
    }

    /**
     * Consumer key and secret only, so calls use an app-only token rather than a user.
     */
    private TwitterProvider appOnly() {
        return provider(new TwitterProvider("ck", "cs"));
    }

    private TwitterProvider alice() {
        return provider(new TwitterProvider("ck", "cs", "at", "ats"));
    }

    /**
     * Streams use their own base URL, separate from the REST one set by provider().
     */
    private TwitterStreamProvider aliceStream() {
        TwitterStreamProvider provider = new TwitterStreamProvider("ck", "cs", "at", "ats");
        provider.getConfig().setStreamBaseURL(api.getStreamBaseURL());
        return provider;
    }

    /**
     * Builds one single-field record per value, in the given order.
     */
    private static MemoryReader records(String field, Object... values) {
        RecordList records = new RecordList();
        for (Object value : values) {
            records.add(new Record().setField(field, value));
        }
        return new MemoryReader(records);
    }

    private static List<Object> values(RecordList records, String field) {
        List<Object> values = new ArrayList<Object>();
        for (Record record : records) {
            values.add(record.getField(field).getValue());
        }
        return values;
    }

    @Test
    public void searchReadsMatchingTweetsNewestFirst() {
        api.addTweet(10, "bob", "#java one").addTweet(11, "carol", "nothing").addTweet(12, "carol", "#Java two")
                .addTweet(13, "bob", "#java three");
        // The search is case-insensitive (#Java matches), skips tweet 11, and returns the highest
        // id first.
        RecordList all = Jobs.read(new TwitterSearchReader(appOnly(), "#java", 10));
        assertEquals(asList(13L, 12L, 10L), values(all, "Id"));
        assertEquals(asList("#java three", "#Java two", "#java one"), values(all, "Text"));
        assertEquals(asList("bob", "carol", "bob"), values(all, "UserScreenName"));
        // The third constructor argument caps the count: 2 keeps the two newest.
        assertEquals(asList(13L, 12L), values(Jobs.read(new TwitterSearchReader(appOnly(), "#java", 2)), "Id"));
        // Both bounds are exclusive: maxId 13 drops tweet 13, and sinceId 10 drops tweet 10.
        assertEquals(asList(12L, 10L), values(Jobs.read(new TwitterSearchReader(appOnly(), "#java", 10).setMaxId(13)), "Id"));
        assertEquals(asList(13L, 12L), values(Jobs.read(new TwitterSearchReader(appOnly(), "#java", 10).setSinceId(10)), "Id"));
    }

    @Test
    public void followerAndFollowingIdsAcrossPages() {
        // Each new user follows alice and is followed by bob, so alice's followers and bob's
        // following are the same 5001 ids, 1000 through 6000.
        for (int i = 0; i < 5001; i++) {
            api.addUser(1000 + i, "u" + i).follow("u" + i, "alice").follow("bob", "u" + i);
        }
        List<Object> followers = values(Jobs.read(new TwitterFollowerIDsReader(appOnly(), "alice")), "UserId");
        List<Object> following = values(Jobs.read(new TwitterFollowingIDsReader(appOnly(), "bob")), "UserId");
        assertEquals(5001, followers.size());
        // Ids come back in the order they were added, with no gap or repeat between positions 4999
        // and 5000.
        assertEquals(asList(1000L, 5999L, 6000L), asList(followers.get(0), followers.get(4999), followers.get(5000)));
        assertEquals(followers, following);
    }

    @Test
    public void followerAndFollowingLists() {
        // follow(x, y) means x follows y: bob and carol follow alice, and alice follows dave.
        api.follow("bob", "alice").follow("carol", "alice").follow("alice", "dave");
        assertEquals(asList("bob", "carol"), values(Jobs.read(new TwitterFollowerListReader(appOnly(), "alice")), "UserScreenName"));
        RecordList following = Jobs.read(new TwitterFollowingListReader(appOnly(), "alice"));
        assertEquals(asList("dave"), values(following, "UserScreenName"));
        assertEquals(asList(4L), values(following, "UserId"));
        // Dave's one follower is alice. The count is an Integer while ids are Long, hence 1
        // against 4L.
        assertEquals(asList(1), values(following, "UserFollowersCount"));
    }

    @Test
    public void listMembersByOwnerAndSlugAndById() {
        // addList takes the list id, owner, slug, then the member screen names.
        api.addList(7, "alice", "friends", "bob", "carol").addList(8, "bob", "friends", "dave");
        assertEquals(asList("bob", "carol"),
                values(Jobs.read(new TwitterListMemberReader(appOnly(), "alice", "friends")), "UserScreenName"));
        assertEquals(asList("dave"), values(Jobs.read(new TwitterListMemberReader(appOnly(), 8L)), "UserScreenName"));
    }

    @Test
    public void listOwnerships() {
        // List 9 belongs to bob, so only lists 7 and 8 are alice's.
        api.addList(7, "alice", "friends", "bob", "carol").addList(8, "alice", "family", "dave").addList(9, "bob", "x");
        RecordList lists = Jobs.read(new TwitterListOwnershipReader(appOnly(), "alice"));
        assertEquals(asList(7L, 8L), values(lists, "ListId"));
        assertEquals(asList("friends", "family"), values(lists, "ListSlug"));
        assertEquals(asList(2, 1), values(lists, "ListMemberCount"));
        assertEquals(asList("alice", "alice"), values(lists, "ListUserScreenName"));
    }

    @Test
    public void userLookupEnrichesRecordsByIdAndByScreenName() {
        RecordList orphans = new RecordList();
        // Id 99 matches no user and goes unchanged to the discard writer. Found records keep Id
        // and gain user fields.
        RecordList found = Jobs.read(new TwitterUserLookupReader(appOnly(), records("Id", 2L, 99L, 3L), "Id")
                .setDiscardWriter(new MemoryWriter(orphans)));
        assertEquals(asList(2L, 3L), values(found, "Id"));
        assertEquals(asList("bob", "carol"), values(found, "UserScreenName"));
        assertEquals(asList(99L), values(orphans, "Id"));

        orphans = new RecordList();
        found = Jobs.read(new TwitterUserLookupReader(appOnly(), records("Name", "nobody", "DAVE"), "Name")
                .setLookupByScreenName(true).setDiscardWriter(new MemoryWriter(orphans)));
        assertEquals(asList(4L), values(found, "UserId"));
        assertEquals(asList("nobody"), values(orphans, "Name"));
    }

    @Test(timeout = 30000)
    public void sampleAndFilterStreamsReadABoundedNumberOfTweets() {
        api.addTweet(10, "bob", "#java one").addTweet(11, "carol", "hi").addTweet(12, "dave", "hello")
                .addTweet(13, "bob", "java again");
        TwitterSampleStreamReader sample = new TwitterSampleStreamReader(aliceStream());
        // LimitReader ends the read after 2 tweets. The sample stream delivers tweets in id order.
        assertEquals(asList(10L, 11L), values(Jobs.read(new LimitReader(sample, 2L)), "Id"));
        // closed and opened again on the same provider, the reader reads the stream afresh
        assertEquals(asList(10L, 11L), values(Jobs.read(new LimitReader(sample, 2L)), "Id"));
        // Tweets 10 and 13 contain "java" and tweet 12 is by dave, user 4. Tweet 11 matches
        // neither the track term nor the followed user.
        TwitterFilterStreamReader filter = new TwitterFilterStreamReader(aliceStream()).setTrack("java").setFollow(4L);
        assertEquals(asList(10L, 12L, 13L), values(Jobs.read(new LimitReader(filter, 3L)), "Id"));
    }

    @Test(timeout = 10000)
    public void streamLostWhileTheReaderWaitsFailsTheJob() {
        api.addTweet(10, "bob", "one");
        RecordList read = new RecordList();
        Job job = Job.run(new TwitterSampleStreamReader(aliceStream()), new MemoryWriter(read) {
            @Override
            protected void writeImpl(Record record) throws Throwable {
                super.writeImpl(record);
                // the connection drops once the job waits for the next tweet
                Thread reader = Thread.currentThread();
                new Thread(() -> {
                    // Spins until the thread that called writeImpl blocks waiting for the next
                    // tweet. This way the server stops during that wait, not before the first
                    // read.
                    while (reader.getState() != Thread.State.WAITING) {
                        Thread.yield();
                    }
                    api.stop();
                }).start();
            }
        });
        assertEquals(asList(10L), values(read, "Id"));
        // Job.run reports the failure through the job instead of throwing. The cause is the
        // twitter4j exception from the lost connection.
        assertTrue(job.getException().getCause() instanceof TwitterException);
    }

    @Test
    public void followAndUnfollowWriters() {
        // The writer makes alice follow the user named in each record's ScreenName field.
        Jobs.check(Job.run(records("ScreenName", "carol", "dave"), new TwitterFollowWriter(alice(), "ScreenName")));
        assertTrue(api.follows("alice", "carol") && api.follows("alice", "dave"));

        RecordList unfollowed = new RecordList();
        unfollowed.add(new Record().setField("ScreenName", "carol"));
        // setAddUserToRecord writes the user's fields into the record, and setMuteUser mutes as
        // well as unfollows.
        Jobs.check(Job.run(new MemoryReader(unfollowed), new TwitterUnfollowWriter(alice(), "ScreenName").setAddUserToRecord(true)
                .setMuteUser(true)));
        assertFalse(api.follows("alice", "carol"));
        assertTrue(api.follows("alice", "dave") && api.mutes("alice", "carol"));
        // The writer set UserId on the same Record object held in unfollowed, so it can be read
        // back there. carol is user 3.
        assertEquals(3L, unfollowed.get(0).getField("UserId").getValue());
    }

    @Test
    public void appOnlyAndUserAuthenticationAndMute() {
        alice().mute("bob");
        assertTrue(api.mutes("alice", "bob"));
        // app-only calls cannot act for a user; wrong credentials fail the token or the call
        for (TwitterProvider provider : asList(appOnly(), provider(new TwitterProvider("ck", "wrong")),
                provider(new TwitterProvider("ck", "cs", "unknown", "ats")))) {
            try {
                provider.mute("dave");
                fail();
            } catch (DataException e) {
                assertFalse(api.mutes("alice", "dave"));
            }
        }
        // a reader building its own user-auth provider
        api.follow("alice", "dave");
        TwitterFollowingListReader reader = new TwitterFollowingListReader("ck", "cs", "at", "ats", "alice");
        // The reader's own provider still points at the real service until its REST base URL is
        // redirected.
        provider(reader.getProvider());
        assertEquals(asList("dave"), values(Jobs.read(reader), "UserScreenName"));
    }

    @Test(timeout = 30000)
    public void appOnlyTokenGoesThroughTheProxy() {
        // the stand-in serves as the proxy for a host name that does not resolve
        int port = URI.create(api.getTokenURL()).getPort();
        // A host under .invalid never resolves, so a successful read shows the requests went
        // through the proxy.
        System.setProperty("twitter4j.oauth2.tokenURL", "http://twitter.invalid/oauth2/token");
        TwitterProvider provider = new TwitterProvider("ck", "cs").setHttpProxyHost("127.0.0.1").setHttpProxyPort(port);
        provider.getConfig().setRestBaseURL("http://twitter.invalid/1.1/");
        api.follow("bob", "alice");
        assertEquals(asList("bob"), values(Jobs.read(new TwitterFollowerListReader(provider, "alice")), "UserScreenName"));
        // the stream's token comes through as well; the stand-in then refuses an app-only stream
        TwitterStreamProvider stream = new TwitterStreamProvider("ck", "cs").setHttpProxyHost("127.0.0.1").setHttpProxyPort(port);
        stream.getConfig().setStreamBaseURL("http://twitter.invalid/stream/1.1/");
        try {
            Jobs.read(new TwitterSampleStreamReader(stream));
            fail();
        } catch (DataException e) {
            // The 403 comes from api refusing the app-only stream, which shows the token request
            // and the stream request both passed the proxy.
            assertTrue(e.toString(), e.toString().contains("403"));
        }
    }

    @Test
    public void apiLimitPolicyWhenNoCallsRemain() {
        for (int i = 0; i < 201; i++) {
            api.addUser(1000 + i, "u" + i).follow("u" + i, "alice");
        }
        // Allows one call to the followers list endpoint before the limit resets; 900 is the reset
        // argument.
        api.setRateLimit("/followers/list", 1, 900);
        TwitterFollowerListReader reader = new TwitterFollowerListReader(appOnly(), "alice");
        // One page of 200 uses the only call. STOP then ends the read with those records and sets
        // the rate-limit flag instead of failing.
        assertEquals(200, Jobs.read(reader.setApiLimitPolicy(ApiLimitPolicy.STOP)).getRecordCount());
        assertTrue(reader.isRateLimitExceeded());
        try {
            // The call was used by the previous reader, and the default policy fails with the
            // remaining-calls text.
            Jobs.read(new TwitterFollowerListReader(appOnly(), "alice"));
            fail();
        } catch (DataException e) {
            assertTrue(e.toString(), e.toString().contains("rateLimit: 0 of 1 API calls remaining"));
        }
        api.setRateLimit("/followers/list", 1, 1);
        // With a reset argument of 1, WAIT waits out the limit and reads all 201 followers.
        assertEquals(201, Jobs.read(new TwitterFollowerListReader(appOnly(), "alice").setApiLimitPolicy(ApiLimitPolicy.WAIT))
                .getRecordCount());

        // the user lookup stops as well, instead of asking the policy again and again
        api.setRateLimit("/users/lookup", 1, 900);
        // Batch size 1 with two ids needs two calls. STOP after the first call leaves one record.
        assertEquals(1, Jobs.read(new TwitterUserLookupReader(appOnly(), records("Id", 2L, 3L), "Id").setBatchSize(1)
                .setApiLimitPolicy(ApiLimitPolicy.STOP)).getRecordCount());
        // and on a 429 to the lookup: the inner lookup takes the last call after the outer one loaded its status
        for (boolean byName : new boolean[] { false, true }) {
            api.setRateLimit("/users/lookup", 1, 900);
            TwitterUserLookupReader lookup = new TwitterUserLookupReader(appOnly(),
                    new TwitterUserLookupReader(appOnly(), records("Id", 2L), "Id"), byName ? "UserScreenName" : "Id");
            lookup.setLookupByScreenName(byName).setApiLimitPolicy(ApiLimitPolicy.STOP);
            // The outer lookup gets the rate-limit error for its batch. STOP then ends with no
            // records and the flag set.
            assertEquals(0, Jobs.read(lookup).getRecordCount());
            assertTrue(lookup.isRateLimitExceeded());
        }
    }

    @Test
    public void rateLimitWithoutAStatusResetsInFifteenMinutes() {
        // When no rate-limit status has come from the API yet, the provider reports 100 remaining.
        TwitterRateLimit rateLimit = appOnly().getRateLimit("users", "/users/show/:id");
        assertEquals(100, rateLimit.getLimitRemaining());
        // 14 * 60 * 1000 = 840000 ms: the reset is more than 14 minutes away, consistent with a
        // full 15-minute window.
        assertTrue(rateLimit.toString(), rateLimit.getLimitResetTimeRemaining() > 14 * 60 * 1000L);
    }

    @Test
    public void entityExpansionPolicies() {
        api.addTweet(10, "bob", "Hello @alice see #java and #maven https://x.example/a");
        Record record = Jobs.read(new TwitterSearchReader(appOnly(), "hello", 1)).get(0);
        // By default each entity field holds its texts joined by spaces: hashtags without '#',
        // mentions without '@', URLs as written, and null when the tweet has none of that kind.
        assertEquals("java maven", record.getField("HashtagEntities").getValue());
        assertEquals("alice", record.getField("UserMentionEntities").getValue());
        assertEquals("https://x.example/a", record.getField("URLEntities").getValue());
        assertNull(record.getField("MediaEntities").getValue());

        // TO_ARRAY stores each entity kind as an array, one element per entity.
        record = Jobs.read(new TwitterSearchReader(appOnly(), "hello", 1).setEntityExpansionPolicy(EntityExpansionPolicy.TO_ARRAY))
                .get(0);
        assertTrue(record.getField("HashtagEntities").isArray());
        assertEquals(asList("java", "maven"), asList(record.getField("HashtagEntities").getValueAsArray().getValue(0),
                record.getField("HashtagEntities").getValueAsArray().getValue(1)));
        assertEquals(1, record.getField("URLEntities").getValueAsArray().size());
    }
}
