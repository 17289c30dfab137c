/*
 * Tests JSON reading and writing on small inputs held in memory or in temporary files.
 * JsonRecordReader is given record-break paths, and Jobs.toJson renders its output back as one
 * JSON object per line, so each expected string shows exactly which subtrees became records. The
 * writers (SimpleJsonWriter, JsonWriter with a JsonTemplate, and JsonDocumentWriter) are fed by
 * Job.run from a MemoryReader, and their output is compared as exact strings. The shared records()
 * fixture supplies two rows holding an int, a string or null, and a boolean.
 */
package com.mirotro.datapipeline.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mirotro.datapipeline.Jobs;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;
import com.mirotro.datapipeline.internal.json.JsonDocumentWriter;
import com.mirotro.datapipeline.job.Job;
import com.mirotro.datapipeline.json.builder.JsonTemplate;
import com.mirotro.datapipeline.memory.MemoryReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.TimeZone;

import org.codehaus.jackson.JsonGenerator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JsonTest {

    /**
     * JUnit creates a fresh directory before each test and deletes it afterwards, so file names
     * never collide across tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Both records have the same three fields in the same order; the second has a null name and a
     * false ok, so writers must emit JSON null and false.
     */
    private static RecordList records() {
        RecordList records = new RecordList();
        records.add(new Record().setField("id", 1).setField("name", "a").setField("ok", true));
        records.add(new Record().setField("id", 2).setField("name", null).setField("ok", false));
        return records;
    }

    @Test
    public void recordReaderSplitsAtRecordBreaks() throws IOException {
        File file = folder.newFile("orders.json");
        // The input holds a single-quoted key and a // comment, so the reader must parse
        // leniently; every assertion below depends on it reading past both.
        Files.write(file.toPath(), ("{'count': 2, // comment\n \"items\": [{\"id\": 1, \"tags\": [\"a\", \"b\"], \"dim\": {\"w\": 2.5}},\n"
                + "  {\"id\": 2, \"ok\": true, \"none\": null, \"grid\": [[1], []]}], \"tail\": \"t\"}")
                .getBytes(StandardCharsets.UTF_8));
        // The full root path /object/items/array/object makes each element of the items array one
        // record; nested arrays, objects and the empty [] inside an element stay in that record.
        assertEquals("{\"id\":1,\"tags\":[\"a\",\"b\"],\"dim\":{\"w\":2.5}}\n"
                + "{\"id\":2,\"ok\":true,\"none\":null,\"grid\":[[1],[]]}\n",
                Jobs.toJson(new JsonRecordReader(file).addRecordBreak("/object/items/array/object")));
        // //items matches the items field at any depth, and the record is that field wrapped in an
        // object holding just the one key.
        assertEquals("{\"items\":[{\"id\":1,\"tags\":[\"a\",\"b\"],\"dim\":{\"w\":2.5}},"
                + "{\"id\":2,\"ok\":true,\"none\":null,\"grid\":[[1],[]]}]}\n",
                Jobs.toJson(new JsonRecordReader(file).addRecordBreak("//items")));
        // Two breaks on one reader turn the scalar fields count and tail into one-field records
        // each; the items array between them yields nothing because no break matches it.
        assertEquals("{\"count\":2}\n{\"tail\":\"t\"}\n", Jobs.toJson(new JsonRecordReader(file).addRecordBreak("/object/count")
                .addRecordBreak("tail")));
        // The relative path dim/object, with no leading slash, matches the object under a dim key
        // even though the root is an array; only that inner object is emitted, not its enclosing
        // element.
        assertEquals("{\"w\":2.5}\n", Jobs.toJson(new JsonRecordReader(new StringReader("[{\"dim\": {\"w\": 2.5}}]"))
                .addRecordBreak("dim/object")));
    }

    @Test
    public void recordReaderLeavesNoStateForSkippedScalarFields() {
        // The scalar fields a and b are skipped before the matching array is reached.
        JsonRecordReader reader = new JsonRecordReader(new StringReader("{\"a\": 1, \"b\": \"x\", \"items\": [{\"id\": 1}]}"))
                .addRecordBreak("/object/items/array/object");
        assertEquals("{\"id\":1}\n", Jobs.toJson(reader));
        // After the run, the reader's diagnostic properties must show an empty state stack, so
        // skipping a and b left no entries behind.
        assertTrue(reader.addExceptionProperties(new DataException("end")).toString().contains(".states: []"));
    }

    @Test
    public void datetimesAreWrittenInUtc() {
        // The default zone is saved and restored in finally so the change cannot leak into other
        // tests; Kolkata is UTC+05:30, so a writer using local time would print 05:30 instead of
        // 00:00.
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            // Date(0L) is the epoch, so Record.toJson and SimpleJsonWriter must both render it as
            // 1970-01-01T00:00:00.000Z.
            Record record = new Record().setField("at", new Date(0L));
            assertEquals("{\"at\":\"1970-01-01T00:00:00.000Z\"}", record.toJson());
            StringWriter simple = new StringWriter();
            Jobs.check(Job.run(new MemoryReader(new RecordList().add(record)), new SimpleJsonWriter(simple)));
            assertEquals("[{\"at\":\"1970-01-01T00:00:00.000Z\"}]", simple.toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void simpleWriterWritesOneArray() throws IOException {
        String expected = "[{\"id\":1,\"name\":\"a\",\"ok\":true},{\"id\":2,\"name\":null,\"ok\":false}]";
        File file = folder.newFile("simple.json");
        // Writing to a File gives the compact form: one JSON array with no trailing newline.
        Job.run(new MemoryReader(records()), new SimpleJsonWriter(file));
        assertEquals(expected, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        StringWriter pretty = new StringWriter();
        Job.run(new MemoryReader(records()), new SimpleJsonWriter(pretty).setPretty(true));
        // Pretty output is expected on 12 lines, and removing all whitespace must give back the
        // compact text, so pretty printing adds only whitespace.
        assertEquals(12, pretty.toString().split("\n").length);
        assertEquals(expected, pretty.toString().replaceAll("\\s", ""));
    }

    @Test
    public void charValuesAreWrittenAsOneLetterStrings() {
        // A Character value must serialize as a JSON string, both through Record.toJson and
        // through the writer.
        Record record = new Record().setField("grade", 'A');
        assertEquals("{\"grade\":\"A\"}", record.toJson());
        StringWriter simple = new StringWriter();
        Jobs.check(Job.run(new MemoryReader(new RecordList().add(record)), new SimpleJsonWriter(simple)));
        assertEquals("[{\"grade\":\"A\"}]", simple.toString());
    }

    @Test
    public void documentWriterLeavesCallersWriterOpen() throws IOException {
        StringWriter out = new StringWriter();
        BufferedWriter callers = new BufferedWriter(out);
        JsonDocumentWriter json = new JsonDocumentWriter(callers);
        json.write(new Record().setField("id", 1));
        // close must finish the JSON without closing the wrapped writer; BufferedWriter throws
        // IOException on a write after close, so the callers.write below would fail.
        json.close();
        callers.write("\n");
        callers.flush();
        // The output is the object followed only by the caller's newline, so the document writer
        // added no separator of its own.
        assertEquals("{\"id\":1}\n", out.toString());
    }

    @Test
    public void writerWritesThroughTemplate() throws IOException {
        // The template wraps the records as {"records": [...]}: buildHeader opens the object and
        // the array once, buildDetail writes one object per record, and buildFooter closes both,
        // so the writer must call them in that order.
        JsonTemplate template = new JsonTemplate() {
            @Override
            public void buildHeader(JsonGenerator generator) throws IOException {
                generator.writeStartObject();
                generator.writeArrayFieldStart("records");
            }

            @Override
            public void buildDetail(Record record, JsonGenerator generator) throws IOException {
                generator.writeStartObject();
                // Fields are written in index order, and writeObjectField lets Jackson choose each
                // value's JSON type, so a null name stays JSON null.
                for (int i = 0; i < record.getFieldCount(); i++) {
                    Field field = record.getField(i);
                    generator.writeObjectField(field.getName(), field.getValue());
                }
                generator.writeEndObject();
            }

            @Override
            public void buildFooter(JsonGenerator generator) throws IOException {
                generator.writeEndArray();
                generator.writeEndObject();
            }
        };
        File file = folder.newFile("template.json");
        Job.run(new MemoryReader(records()), new JsonWriter(template, file));
        assertEquals("{\"records\":[{\"id\":1,\"name\":\"a\",\"ok\":true},{\"id\":2,\"name\":null,\"ok\":false}]}",
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Reading the template output back with the matching record break gives each record on its
        // own line, so the layout round-trips.
        assertEquals("{\"id\":1,\"name\":\"a\",\"ok\":true}\n{\"id\":2,\"name\":null,\"ok\":false}\n",
                Jobs.toJson(new JsonRecordReader(file).addRecordBreak("/object/records/array/object")));
        // a char value is written as a one-letter string
        StringWriter graded = new StringWriter();
        // The same template instance is reused, this time with a Writer as the target instead of a
        // File.
        Jobs.check(Job.run(new MemoryReader(new RecordList().add(new Record().setField("grade", 'A'))), new JsonWriter(template, graded)));
        assertEquals("{\"records\":[{\"grade\":\"A\"}]}", graded.toString());
    }

}
