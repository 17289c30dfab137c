/*
 * Tests XmlRecordReader, which turns each element matched by a record-break path into one record,
 * and XmlWriter, which writes records through an XmlTemplate. Results are compared as the JSON
 * lines Jobs.toJson produces. The expected JSON shows the mapping: attributes become fields
 * prefixed with @, repeated children become arrays, text next to attributes goes under $text, and
 * an empty element becomes null. The writer test reads its own file back, so both directions are
 * checked together.
 */
package com.mirotro.datapipeline.xml;

import static org.junit.Assert.assertEquals;

import com.mirotro.datapipeline.Jobs;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;
import com.mirotro.datapipeline.internal.io.CodeWriter;
import com.mirotro.datapipeline.job.Job;
import com.mirotro.datapipeline.memory.MemoryReader;
import com.mirotro.datapipeline.xml.builder.XmlTemplate;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordReaderSplitsAtRecordBreaks() throws IOException {
        File file = folder.newFile("orders.xml");
        // Items 1 and 2 sit under root/items, and a third item sits directly under root.
        Files.write(file.toPath(), ("<?xml version=\"1.0\"?>\n<root>\n  <items>\n    <item id=\"1\">\n"
                + "      <name>a &amp; b</name>\n      <tag>x</tag>\n      <tag>y</tag>\n"
                + "      <price currency=\"EUR\">9</price>\n      <dim><w>2</w></dim>\n      <note/>\n    </item>\n"
                + "    <item id=\"2\"><name>c</name></item>\n  </items>\n  <item>outside</item>\n</root>\n")
                .getBytes(StandardCharsets.UTF_8));
        String items = "{\"@id\":\"1\",\"name\":\"a & b\",\"tag\":[\"x\",\"y\"],\"price\":{\"@currency\":\"EUR\",\"$text\":\"9\"},"
                + "\"dim\":{\"w\":\"2\"},\"note\":null}\n{\"@id\":\"2\",\"name\":\"c\"}\n";
        // "//item" matches at any depth, so the item outside items is a record too. Having only
        // text, it maps to a field named after itself.
        assertEquals(items + "{\"item\":\"outside\"}\n", Jobs.toJson(new XmlRecordReader(file).addRecordBreak("//item")));
        assertEquals(items, Jobs.toJson(new XmlRecordReader(file).addRecordBreak("/root/items/item")));
        // A relative path matches any child of an items element wherever items appears.
        assertEquals(items, Jobs.toJson(new XmlRecordReader(file).addRecordBreak("items/*")));
        // An absolute path starts at the document element, which is root, so "/items/item" matches
        // nothing and the output is empty.
        assertEquals("", Jobs.toJson(new XmlRecordReader(file).addRecordBreak("/items/item")));
        // "root//dim" matches dim at any depth below root.
        assertEquals("{\"w\":\"2\"}\n", Jobs.toJson(new XmlRecordReader(file).addRecordBreak("root//dim")));
    }

    @Test
    public void recordReaderTextOptions() {
        String xml = "<doc><p>x<b>y</b>z</p></doc>";
        // By default the parent's text leaves out its child's text ("xz"), and b becomes its own
        // field.
        assertEquals("{\"p\":\"xz\",\"b\":\"y\"}\n", Jobs.toJson(new XmlRecordReader(new StringReader(xml)).addRecordBreak("//p")));
        // With setAddTextToParent(true), the child's text is also appended to the parent in
        // document order, giving "xyz".
        assertEquals("{\"p\":\"xyz\",\"b\":\"y\"}\n",
                Jobs.toJson(new XmlRecordReader(new StringReader(xml)).addRecordBreak("//p").setAddTextToParent(true)));
        // With text-record mapping off, b keeps the object form with its text under $text.
        assertEquals("{\"p\":\"xz\",\"b\":{\"$text\":\"y\"}}\n",
                Jobs.toJson(new XmlRecordReader(new StringReader(xml)).addRecordBreak("//p").setMapTextRecordsToFields(false)));
    }

    @Test
    public void recordReaderEmptyElementsAndAttributes() {
        // The empty t keeps its place in the array as null.
        assertEquals("{\"t\":[\"1\",null,\"3\"]}\n",
                Jobs.toJson(new XmlRecordReader(new StringReader("<r><t>1</t><t/><t>3</t></r>")).addRecordBreak("/r")));
        // For the record element itself, its text goes in a field named after the element, beside
        // the @ attributes.
        assertEquals("{\"@lang\":\"en\",\"note\":\"a & b\"}\n", Jobs.toJson(new XmlRecordReader(
                new StringReader("<notes><note lang=\"en\">a &amp; b</note></notes>")).addRecordBreak("//note")));
        assertEquals("{\"@id\":\"3\",\"@qty\":\"1\"}\n", Jobs.toJson(new XmlRecordReader(
                new StringReader("<items><item id=\"3\" qty=\"1\"/></items>")).addRecordBreak("//item")));
    }

    @Test
    public void writerWritesThroughTemplatePrettyAndNot() throws IOException {
        // The writer calls buildHeader once, buildDetail for each record, then buildFooter.
        // out.isFormat() follows the writer's setPretty value.
        XmlTemplate template = new XmlTemplate() {
            @Override
            public void buildHeader(CodeWriter out) throws IOException {
                out.write("<records>");
            }

            @Override
            public void buildDetail(Record record, CodeWriter out) throws IOException {
                out.write((out.isFormat() ? "\n  " : "") + record.toXml());
            }

            @Override
            public void buildFooter(CodeWriter out) throws IOException {
                out.write(out.isFormat() ? "\n</records>\n" : "</records>");
            }
        };
        RecordList records = new RecordList();
        records.add(new Record().setField("id", 1).setField("name", "a<b"));
        records.add(new Record().setField("id", 2).setField("name", null));
        File file = folder.newFile("out.xml");
        // Both runs write the same file. The exact-content check after each run shows the second
        // run replaces the file rather than adding to it.
        for (boolean pretty : new boolean[] {false, true}) {
            Job.run(new MemoryReader(records), new XmlWriter(template, file).setPretty(pretty));
            String nl = pretty ? "\n" : "", indent = pretty ? "\n  " : "";
            // record.toXml escapes < as &lt; and writes a null field as an empty element.
            assertEquals("<records>" + indent + "<record><id>1</id><name>a&lt;b</name></record>" + indent
                    + "<record><id>2</id><name/></record>" + nl + "</records>" + nl,
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // Reading back, the int id returns as the string "1", &lt; is decoded, and <name/>
            // becomes null.
            assertEquals("{\"id\":\"1\",\"name\":\"a<b\"}\n{\"id\":\"2\",\"name\":null}\n",
                    Jobs.toJson(new XmlRecordReader(file).addRecordBreak("/records/record")));
        }
    }

}
