/*
 * Runs MongoWriter and MongoReader against an in-memory MongoDB server that is started once for
 * the whole class. One test writes five records both one at a time and in batches, then reads them
 * back in full, by a JSON query string and by a Record query. The other writes a single record of
 * mixed types, checks the stored BSON types through the raw driver, then checks the Java types the
 * reader returns. Both tests share the one client and the test database, and each uses its own
 * collections.
 */
package com.mirotro.datapipeline.mongodb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirotro.datapipeline.Jobs;
import com.mirotro.datapipeline.core.ArrayValue;
import com.mirotro.datapipeline.core.FieldType;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;
import com.mirotro.datapipeline.job.Job;
import com.mirotro.datapipeline.memory.MemoryReader;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.Arrays;
import java.util.Date;

import org.bson.BsonDocument;
import org.bson.BsonType;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Against mongo-java-server's in-memory backend on a free loopback port. */
public class MongoReaderWriterTest {

    /**
     * The server and client are shared by every test: created in startServer and closed in
     * stopServer.
     */
    private static MongoServer server;
    private static MongoClient client;

    @BeforeClass
    public static void startServer() {
        server = new MongoServer(new MemoryBackend());
        // Port 0 makes the operating system choose a free port, and the client connects to
        // whatever address the server actually bound.
        server.bind("127.0.0.1", 0);
        client = new MongoClient(new ServerAddress(server.getLocalAddress()));
    }

    @AfterClass
    public static void stopServer() {
        client.close();
        server.shutdown();
    }

    @Test
    public void writesOneByOneAndInBatchesAndReadsBackByJsonAndRecordQuery() {
        RecordList people = new RecordList();
        for (int i = 1; i <= 5; i++) {
            people.add(new Record().setField("n", i).setField("name", "p" + i));
        }
        // No batch size is set, so this writer writes records one by one into the collection
        // single.
        Jobs.check(Job.run(new MemoryReader(people), new MongoWriter(client, "test", "single")));
        // two batches of 2, the fifth record is flushed by close
        Jobs.check(Job.run(new MemoryReader(people), new MongoWriter(client, "test", "batched").setBatchSize(2)));

        // With no query, all five documents come back; the last has only n and name, because the
        // reader drops _id unless setRemoveDocumentId(false) is called.
        RecordList all = Jobs.read(new MongoReader(client, "test", "batched"));
        assertEquals(5, all.getRecordCount());
        assertEquals(Arrays.asList("n", "name"), all.get(4).getFieldNames());

        // $gte 4 matches n = 4 and n = 5, so two records come back, and the second holds 5.
        RecordList found = Jobs.read(new MongoReader(client, "test", "single").setQuery("{\"n\": {\"$gte\": 4}}"));
        assertEquals(2, found.getRecordCount());
        assertEquals(5, found.get(1).getField("n").getValue());

        // A Record works as an equality query: name p2 matches one document, and keeping the id
        // shows it as a 24-digit hex ObjectId string.
        found = Jobs.read(new MongoReader(client, "test", "single").setQuery(new Record().setField("name", "p2"))
                .setRemoveDocumentId(false));
        assertEquals(1, found.getRecordCount());
        assertTrue(found.get(0).getField("_id").getValueAsString().matches("[0-9a-f]{24}"));
        assertEquals(2, found.get(0).getField("n").getValue());
    }

    @Test
    public void convertsNestedRecordsArraysDatesBinaryAndNullBothWays() {
        RecordList in = new RecordList();
        // One record covers a Date, a byte[], a null, a list containing a null, a nested Record
        // with a long, a double and a boolean.
        in.add(new Record().setField("when", new Date(1500000000123L)).setField("bytes", new byte[] {1, 2, 3})
                .setField("none", null).setField("tags", Arrays.asList("a", null))
                .setField("address", new Record().setField("city", "Oslo").setField("zip", 150L))
                .setField("price", 2.5).setField("ok", true));
        Jobs.check(Job.run(new MemoryReader(in), new MongoWriter(client, "test", "types")));

        // The raw BsonDocument is fetched through the driver, so the stored types are checked
        // independently of MongoReader.
        BsonDocument stored = client.getDatabase("test").getCollection("types", BsonDocument.class).find().first();
        assertEquals(BsonType.DATE_TIME, stored.get("when").getBsonType());
        assertEquals(BsonType.BINARY, stored.get("bytes").getBsonType());
        assertEquals(BsonType.NULL, stored.get("none").getBsonType());
        assertEquals(BsonType.NULL, stored.getArray("tags").get(1).getBsonType());
        // zip was set as 150L, so it must be stored as INT64 and not narrowed to INT32.
        assertEquals(BsonType.INT64, stored.getDocument("address").get("zip").getBsonType());

        Record back = Jobs.read(new MongoReader(client, "test", "types")).get(0);
        assertEquals(FieldType.DATETIME, back.getField("when").getType());
        // The date comes back with its milliseconds intact.
        assertEquals(1500000000123L, back.getField("when").getValueAsDatetime().getTime());
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) back.getField("bytes").getValue());
        assertTrue(back.getField("none").isNull());
        ArrayValue tags = back.getField("tags").getValueAsArray();
        assertEquals("a", tags.getValue(0));
        assertNull(tags.getValue(1));
        Record address = back.getField("address").getValueAsRecord();
        assertEquals("Oslo", address.getField("city").getValue());
        // The expected value is 150L, not 150, because assertEquals compares boxed objects and an
        // Integer would not equal a Long.
        assertEquals(150L, address.getField("zip").getValue());
        assertEquals(2.5, back.getField("price").getValue());
        assertEquals(true, back.getField("ok").getValue());
    }
}
