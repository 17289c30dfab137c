/*
 * Runs each jinstagram-based reader against InstagramStub, started once before the tests and
 * stopped through HttpsStub afterwards, and checks the records they produce field by field. Most
 * readers are driven through Jobs.read; one test calls open, read and close by hand. The expected
 * ids, names and counts follow the data InstagramStub serves for its token, and several tests
 * depend on where a page of results ends, so a maximum result count either stops the reader
 * mid-page or makes it fetch further pages. The last two tests check that a rejected token fails
 * in open and what the error text may contain.
 */
package com.mirotro.datapipeline.instagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirotro.datapipeline.Jobs;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;
import com.mirotro.datapipeline.stubs.HttpsStub;
import com.mirotro.datapipeline.stubs.InstagramStub;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jinstagram.Instagram;
import org.jinstagram.entity.common.Location;
import org.jinstagram.exceptions.InstagramBadRequestException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The stand-in serves pages of two items. */
public class InstagramReadersTest {

    /**
     * The token InstagramStub accepts; the bad-token value used below is rejected.
     */
    private static final String TOKEN = InstagramStub.TOKEN;

    @BeforeClass
    public static void startStandIn() throws Exception {
        InstagramStub.start();
    }

    @AfterClass
    public static void stopStandIn() {
        HttpsStub.stop();
    }

    /**
     * Reads one field from each record as a string, in list order, so the assertions check order
     * as well as values.
     */
    private static List<String> values(RecordList records, String fieldName) {
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < records.getRecordCount(); i++) {
            values.add(records.get(i).getField(fieldName).getValueAsString());
        }
        return values;
    }

    @Test
    public void tagReaderListsTheTagsOfOneSearch() {
        // A tag search for berlin yields the exact tag and berlinwall, each with its media count.
        RecordList tags = Jobs.read(new InstagramTagReader(TOKEN, "secret", "berlin"));
        assertEquals(Arrays.asList("berlin", "berlinwall"), values(tags, "TagName"));
        assertEquals(Arrays.asList("6", "1"), values(tags, "MediaCount"));
    }

    @Test
    public void locationReaderListsTheLocationsWithin750Metres() {
        // The location search returns three places, the last with id 0, which this reader keeps.
        RecordList locations = Jobs.read(new InstagramLocationReader(TOKEN, "secret", 52.52, 13.405));
        assertEquals(Arrays.asList("201", "202", "0"), values(locations, "LocationID"));
        assertEquals("Alexanderplatz", locations.get(0).getField("Name").getValueAsString());
        // Coordinates are those of the place found, not the search point.
        assertEquals("52.5219", locations.get(0).getField("Latitude").getValueAsString());
        assertEquals("13.4132", locations.get(0).getField("Longitude").getValueAsString());
    }

    @Test
    public void tagMediaReaderPagesUntilMaxResults() {
        // Three media take the first page and one item of the second, so m7 and m6 come from page
        // one and m4 from page two.
        RecordList media = Jobs.read(new InstagramTagMediaReader(TOKEN, "secret", "berlin", 3));
        assertEquals(Arrays.asList("m7", "m6", "m4"), values(media, "Id"));
    }

    @Test
    public void userMediaReaderReadsTheUserWithTheExactName() {
        // the search for "alice" also finds alice_fan, listed first and without media
        RecordList media = Jobs.read(new InstagramUserMediaReader(TOKEN, "secret", "alice", 3));
        // The reader takes the user whose name matches exactly rather than the first search hit.
        assertEquals(Arrays.asList("m6", "m3", "m2"), values(media, "Id"));
    }

    @Test
    public void tagMediaReaderGivesNullFieldsForMediaWithoutCaptionOrLocation() {
        RecordList media = Jobs.read(new InstagramTagMediaReader(TOKEN, "secret", "unlisted", 5));
        assertEquals(Arrays.asList("m9", "m8"), values(media, "Id"));
        // A medium without caption or location still gives a record, with CaptionText,
        // FromUsername and LocationName null.
        assertTrue(media.get(0).getField("CaptionText").isNull());
        assertTrue(media.get(0).getField("FromUsername").isNull());
        assertTrue(media.get(0).getField("LocationName").isNull());
    }

    @Test
    public void mediaReadersReopenedWhereNothingIsFoundReadNothing() {
        // both first pages hold two media, of which maxResults 1 takes one
        InstagramUserMediaReader user = new InstagramUserMediaReader(TOKEN, "secret", "alice", 1);
        InstagramLocationMediaReader location = new InstagramLocationMediaReader(TOKEN, "secret", 52.52, 13.405, 1);
        assertEquals(1, Jobs.read(user).getRecordCount());
        assertEquals(1, Jobs.read(location).getRecordCount());
        // The setters return the reader, so the changed reader goes straight into Jobs.read.
        assertEquals(0, Jobs.read(user.setUsername("nobody")).getRecordCount());
        assertEquals(0, Jobs.read(location.setLatitude(0).setLongitude(0)).getRecordCount());
    }

    @Test
    public void locationMediaReaderReadsLocationAfterLocationSkippingId0() {
        // locations are taken from the end of the search result: 0 (skipped), 202, then 201
        RecordList media = Jobs.read(new InstagramLocationMediaReader(TOKEN, "secret", 52.52, 13.405, 5));
        // The maximum of 5 stops before m1, which the next test, with room for 10, reaches.
        assertEquals(Arrays.asList("m5", "m3", "m2", "m7", "m4"), values(media, "Id"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void locationMediaReaderEndsAfterTheLastMediumWhenOnlyId0IsLeft() throws Exception {
        // no 750 m search of the stand-in lists place 0 first (it follows 201 and 202; 203 is 5 km off), so after
        // open (0 skipped, 202 read) the stand-in's place 0 is put under the pending 201, to be reached last
        InstagramLocationMediaReader reader = new InstagramLocationMediaReader(TOKEN, "secret", 52.52, 13.405, 10);
        // open has already skipped place 0 and begun on 202, leaving 201 in pendingLocations.
        reader.open();
        // pendingLocations is private, so reflection is used to reach and change it.
        Field pending = InstagramLocationMediaReader.class.getDeclaredField("pendingLocations");
        pending.setAccessible(true);
        ((List<Location>) pending.get(reader)).add(0, new Instagram(reader.getToken()).searchLocation(52.52, 13.405, 750).getLocationList().get(2));
        List<String> ids = new ArrayList<String>();
        // Reading until null shows the reader returns the last medium and then ends rather than
        // failing on the id 0 place.
        for (Record record; (record = reader.read()) != null;) {
            ids.add(record.getField("Id").getValueAsString());
        }
        reader.close();
        // m1 appears here because the limit of 10 leaves room after the five media of the previous
        // test.
        assertEquals(Arrays.asList("m5", "m3", "m2", "m7", "m4", "m1"), ids);
    }

    @Test
    public void selfMediaReaderReadsTheTokenOwnersMedia() {
        RecordList media = Jobs.read(new InstagramSelfMediaReader(TOKEN, "secret", 3));
        assertEquals(Arrays.asList("m6", "m3", "m2"), values(media, "Id"));

        // The second medium is used to check how each part of a medium maps to a column: lists
        // such as comments, tags and likes print in brackets, and a missing video URL is null.
        Record columns = media.get(1);
        assertEquals("Columns", columns.getField("CaptionText").getValueAsString());
        assertEquals("alice", columns.getField("FromUsername").getValueAsString());
        assertEquals("1", columns.getField("CommentCount").getValueAsString());
        assertEquals("[where is this?]", columns.getField("Comments").getValueAsString());
        assertEquals("[berlin, museum]", columns.getField("Tags").getValueAsString());
        assertEquals("Museum Island", columns.getField("LocationName").getValueAsString());
        assertEquals("Alice Adams", columns.getField("UserFullname").getValueAsString());
        assertTrue(columns.getField("StandardResolutionImageUrl").getValueAsString().endsWith("m3_640.jpg"));
        assertTrue(columns.getField("LowResolutionVideoUrl").isNull());
        assertEquals("[bob]", media.get(2).getField("LikesUserNames").getValueAsString());
    }

    @Test
    public void selfFollowsReaderReadsEveryPage() {
        // The maximum of 10 exceeds the three follows, so the reader has to fetch pages until none
        // remain.
        RecordList users = Jobs.read(new InstagramSelfFollowsReader(TOKEN, "secret", 10));
        assertEquals(Arrays.asList("bob", "carol", "dave"), values(users, "Username"));
        assertEquals("102", users.get(0).getField("ID").getValueAsString());
        assertEquals("Bob Brown", users.get(0).getField("Fullname").getValueAsString());
    }

    @Test
    public void selfFollowedByReaderStopsAtMaxResults() {
        // The maximum of 4 stops the reader after four users, however many more there are.
        RecordList users = Jobs.read(new InstagramSelfFollowedByReader(TOKEN, "secret", 4));
        assertEquals(Arrays.asList("alice_fan", "bob", "carol", "dave"), values(users, "Username"));
    }

    @Test
    public void badTokenFailsOpenAndCloseStillWorks() {
        String bad = "bad-token";
        // Every reader type is tried: the bad token must surface from open as a DataException
        // whose root cause is jinstagram's bad-request exception with the API's message.
        DataReader[] readers = {new InstagramTagReader(bad, "secret", "berlin"),
                new InstagramLocationReader(bad, "secret", 52.52, 13.405),
                new InstagramTagMediaReader(bad, "secret", "berlin", 3),
                new InstagramUserMediaReader(bad, "secret", "alice", 3),
                new InstagramLocationMediaReader(bad, "secret", 52.52, 13.405, 3),
                new InstagramSelfMediaReader(bad, "secret", 3),
                new InstagramSelfFollowsReader(bad, "secret", 3),
                new InstagramSelfFollowedByReader(bad, "secret", 3)};
        for (DataReader reader : readers) {
            try {
                reader.open();
                fail(reader + " opened with a bad token");
            } catch (DataException e) {
                assertTrue(e.getRootCause() instanceof InstagramBadRequestException);
                assertEquals("OAuthAccessTokenException: The access_token provided is invalid.", e.getRootCause().getMessage());
            }
            // close is still called after the failed open and must not throw.
            reader.close();
        }
    }

    @Test
    public void failureDetailsHoldTheTokenButNotTheClientSecret() {
        // Each of these four readers gets the token and client secret as distinct values, so the
        // text of its error can be searched for each.
        DataReader[] readers = {new InstagramTagReader("bad-token", "client-secret", "berlin"),
                new InstagramTagMediaReader("bad-token", "client-secret", "berlin", 3),
                new InstagramUserMediaReader("bad-token", "client-secret", "alice", 3),
                new InstagramLocationMediaReader("bad-token", "client-secret", 52.52, 13.405, 3)};
        for (DataReader reader : readers) {
            try {
                reader.open();
                fail(reader + " opened with a bad token");
            } catch (DataException e) {
                // The exception text is the assertion message, so a failure shows what the error
                // actually contained.
                assertTrue(e.toString(), e.toString().contains("token: bad-token"));
                assertFalse(e.toString(), e.toString().contains("client-secret"));
            }
            reader.close();
        }
    }
}
