/*
 * Tests AvroWriter and AvroReader together by writing records through a job and comparing what is
 * read back by string form. As the expected counts show, a record that does not fit the fields and
 * types of the first record goes to the fallback writer and is counted as discarded. Other tests
 * cover reopening a writer, writing after close, and reading files built directly with the Avro
 * library, to check date items in arrays and maps and microsecond timestamps.
 */
package com.mirotro.datapipeline.avro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.mirotro.datapipeline.Jobs;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;
import com.mirotro.datapipeline.job.Job;
import com.mirotro.datapipeline.memory.MemoryReader;
import com.mirotro.datapipeline.memory.MemoryWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Time;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AvroTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writeThenReadRoundTrip() throws Exception {
        // a zone away from UTC, so a value read back in the wrong zone or unit shows
        TimeZone zone = TimeZone.getDefault();
        // The default zone is shared by the whole JVM, so the finally block restores it; otherwise
        // later tests would run in New York time.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            RecordList in = new RecordList();
            for (int i = 1; i <= 2; i++) {
                // Each of the two records covers every value kind the round trip checks: string,
                // int, long, double, boolean, SQL date and time, timestamp, nested record, string
                // list and date list. With i = 1 the day is 2024-02-21 and the time 10:15:31; with
                // i = 2 they are 2024-02-22 and 10:15:32.
                in.add(new Record().setField("name", "n" + i).setField("count", i).setField("total", 10L * i)
                        .setField("price", 1.5 * i).setField("ok", i == 1)
                        .setField("day", java.sql.Date.valueOf("2024-02-2" + i))
                        .setField("at", Time.valueOf("10:15:3" + i))
                        .setField("stamp", new Date(1700000000000L + i))
                        .setField("address", new Record().setField("city", "c" + i).setField("zip", 100 + i))
                        .setField("tags", Arrays.asList("a", "b" + i))
                        .setField("days", Arrays.asList(java.sql.Date.valueOf("2024-03-0" + i)))
                        .setField("note", "x" + i));
            }
            // a field the first record does not have
            in.add(new Record().setField("name", "n3").setField("extra", 3));
            File file = folder.newFile("records.avro");
            RecordList fallback = new RecordList();
            // Records the writer cannot encode go to this MemoryWriter instead of failing the job.
            AvroWriter writer = new AvroWriter(file, new MemoryWriter(fallback));
            Job.run(new MemoryReader(in), writer);
            // Only n3 is discarded, because its extra field is missing from the first record; the
            // first two records fit.
            assertEquals(1, writer.getDiscardedRecordCount());
            assertEquals(1, fallback.getRecordCount());
            assertEquals("{name=n3, extra=3}", fallback.get(0).toString());

            RecordList out = new RecordList();
            // The file holds only the first two records, and each must come back with the same
            // string form, so types, nesting and list order all survive.
            Job.run(new AvroReader(file), new MemoryWriter(out));
            assertEquals(2, out.getRecordCount());
            for (int i = 0; i < 2; i++) {
                assertEquals(in.get(i).toString(), out.get(i).toString());
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void arrayOfRecordsRoundTrips() throws Exception {
        Record in = new Record().setField("items", Arrays.asList(new Record().setField("sku", "a").setField("n", 1),
                new Record().setField("sku", "b").setField("n", 2))).setField("id", 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // No fallback writer is given; since every record fits, none is needed.
        Jobs.check(Job.run(new MemoryReader(new RecordList().add(in)), new AvroWriter(out, null)));
        assertEquals("[{items=[{sku=a, n=1}, {sku=b, n=2}], id=1}]",
                Jobs.toString(Jobs.read(new AvroReader(new ByteArrayInputStream(out.toByteArray())))));
    }

    @Test
    public void nestedRecordsAtAnyDepthRoundTrip() throws Exception {
        Record in = new Record().setField("a", new Record().setField("b", new Record().setField("c", 1))
                .setField("items", Arrays.asList(new Record().setField("sku", "s").setField("p", new Record().setField("x", 2))))
                .setField("d", 3)).setField("e", 4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Jobs.check(Job.run(new MemoryReader(new RecordList().add(in)), new AvroWriter(out, null)));
        // Comparing against the input's own text means a record inside a list inside a record must
        // come back unchanged.
        assertEquals("[" + in + "]", Jobs.toString(Jobs.read(new AvroReader(new ByteArrayInputStream(out.toByteArray())))));
    }

    @Test
    public void valueOfAnotherTypeGoesToFallback() throws Exception {
        // The first record has a null a, and, as the expected counts show, a later string or
        // nested record in a is then another type.
        RecordList in = new RecordList().add(new Record().setField("a", (Object) null).setField("b", 1))
                .add(new Record().setField("a", "x").setField("b", 2))
                .add(new Record().setField("a", new Record().setField("c", 1)).setField("b", 3));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RecordList fallback = new RecordList();
        AvroWriter writer = new AvroWriter(out, new MemoryWriter(fallback));
        Jobs.check(Job.run(new MemoryReader(in), writer));
        assertEquals(2, writer.getDiscardedRecordCount());
        assertEquals("[{a=x, b=2}, {a={c=1}, b=3}]", Jobs.toString(fallback));
        // Only the first record reaches the Avro output, and its null reads back as null.
        assertEquals("[{a=null, b=1}]", Jobs.toString(Jobs.read(new AvroReader(new ByteArrayInputStream(out.toByteArray())))));
    }

    @Test
    public void writerOpenedAgainWritesANewFile() throws Exception {
        File file = folder.newFile("again.avro");
        AvroWriter writer = new AvroWriter(file, null);
        Jobs.check(Job.run(new MemoryReader(new RecordList().add(new Record().setField("a", 1))), writer));
        Jobs.check(Job.run(new MemoryReader(new RecordList().add(new Record().setField("a", 2))), writer));
        // The second run replaces the first run's output instead of appending to it, so only a=2
        // is read back.
        assertEquals("[{a=2}]", Jobs.toString(Jobs.read(new AvroReader(file))));
    }

    @Test
    public void writeAfterCloseFails() throws Exception {
        AvroWriter writer = new AvroWriter(new ByteArrayOutputStream(), null);
        Record record = new Record().setField("a", 1);
        Jobs.check(Job.run(new MemoryReader(new RecordList().add(record)), writer));
        try {
            // The job closed the writer when it ended, so a direct write must throw.
            writer.write(record);
            fail("write after close");
        } catch (DataException e) {
            // A record rejected after close does not count as discarded.
            assertEquals(0, writer.getDiscardedRecordCount());
        }
    }

    @Test
    public void logicalTypesOfArrayAndMapItemsAreRead() throws Exception {
        Schema schema = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"r\",\"fields\":["
                + "{\"name\":\"days\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"int\",\"logicalType\":\"date\"}}},"
                + "{\"name\":\"byKey\",\"type\":{\"type\":\"map\",\"values\":[\"null\",{\"type\":\"int\",\"logicalType\":\"date\"}]}}]}");
        GenericRecord record = new GenericData.Record(schema);
        // Avro dates count days from 1970-01-01, so 19774 is 2024-02-21 and 19775 is the day
        // after, as the expected text shows.
        record.put("days", Arrays.asList(19774));
        record.put("byKey", Collections.singletonMap("k", 19775));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataFileWriter<GenericRecord> writer = new DataFileWriter<GenericRecord>(new GenericDatumWriter<GenericRecord>(schema));
        writer.create(schema, out).append(record);
        writer.close();
        assertEquals("[{days=[2024-02-21], byKey={k=2024-02-22}}]",
                Jobs.toString(Jobs.read(new AvroReader(new ByteArrayInputStream(out.toByteArray())))));
    }

    @Test
    public void timestampMicrosIsReadAsMilliseconds() throws Exception {
        Schema schema = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"r\",\"fields\":"
                + "[{\"name\":\"at\",\"type\":{\"type\":\"long\",\"logicalType\":\"timestamp-micros\"}}]}");
        GenericRecord record = new GenericData.Record(schema);
        // The value is in microseconds since the epoch; read as milliseconds it becomes
        // 1700000000123, with the sub-millisecond 456 dropped.
        record.put("at", 1700000000123456L);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataFileWriter<GenericRecord> writer = new DataFileWriter<GenericRecord>(new GenericDatumWriter<GenericRecord>(schema));
        writer.create(schema, out).append(record);
        writer.close();
        RecordList read = Jobs.read(new AvroReader(new ByteArrayInputStream(out.toByteArray())));
        assertEquals(1700000000123L, read.get(0).getField("at").getValueAsDatetime().getTime());
    }

}
