/*
 * Tests Dataset, which stores the records written to its data writer and profiles them into one
 * column record per field, and Tree, which infers element and attribute paths from an XML file.
 * Records move in and out through Job.run with MemoryReader and MemoryWriter. The last test also
 * checks, through Linux's /proc/self/fd, that a parse failure does not leave the file open.
 */
package com.mirotro.datapipeline.internal.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.core.RecordList;
import com.mirotro.datapipeline.job.Job;
import com.mirotro.datapipeline.memory.MemoryReader;
import com.mirotro.datapipeline.memory.MemoryWriter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DatasetTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void profilesRecordsIntoColumns() {
        RecordList in = new RecordList();
        in.add(new Record().setField("id", 1).setField("name", "ann").setField("active", "yes").setField("born", new Date(0)));
        in.add(new Record().setField("id", 22).setField("name", "").setField("active", "No"));
        in.add(new Record().setField("id", "x3").setField("name", null).setField("active", "true"));
        Dataset dataset = new Dataset();
        // Writing through getDataWriter both stores the records and gathers the per-field figures
        // read back below.
        Job.run(new MemoryReader(in), dataset.getDataWriter());

        RecordList columns = new RecordList();
        Job.run(dataset.getColumnsDataReader(), new MemoryWriter(columns));
        // One column per field name, in order of first sight; born counts though only the first
        // record has it.
        assertEquals(4, columns.getRecordCount());
        // id holds the ints 1 and 22 and the string x3, so fieldTypeCount is 2 and inferredType
        // falls back to String; name counts its null and its blank once each; yes, No and true all
        // read as booleans, so active is Boolean with lengths 2 to 4.
        String[] expected = {
            "{name=id, valueCount=3, uniqueCount=3, nullCount=0, blankCount=0, numerical=false, temporal=false, boolean_=false,"
                + " inferredType=String, minimumLength=1, maximumLength=2, averageLength=1, fieldTypeCount=2, fieldType=INT, sampleValue=1}",
            "{name=name, valueCount=3, uniqueCount=3, nullCount=1, blankCount=1, numerical=false, temporal=false, boolean_=false,"
                + " inferredType=String, minimumLength=0, maximumLength=3, averageLength=1, fieldTypeCount=2, fieldType=STRING, sampleValue=ann}",
            "{name=active, valueCount=3, uniqueCount=3, nullCount=0, blankCount=0, numerical=false, temporal=false, boolean_=true,"
                + " inferredType=Boolean, minimumLength=2, maximumLength=4, averageLength=3, fieldTypeCount=1, fieldType=STRING, sampleValue=yes}",
            "{name=born, valueCount=1, uniqueCount=1, nullCount=0, blankCount=0, numerical=false, temporal=true, boolean_=false,"
                + " inferredType=Date/Time, minimumLength=#, maximumLength=#, averageLength=#, fieldTypeCount=1, fieldType=DATETIME,"
                + " sampleValue=" + new Date(0) + "}"};
        // born's lengths are those of Date.toString, which depends on the default time zone, so
        // they are computed rather than written in.
        expected[3] = expected[3].replace("#", String.valueOf(new Date(0).toString().length()));
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], columns.get(i).toString());
        }
        RecordList stored = new RecordList();
        Job.run(dataset.getDataReader(), new MemoryWriter(stored));
        // The third record, with its string id and null name, is read back as it was written.
        assertEquals(in.get(2).toString(), stored.get(2).toString());
    }

    @Test
    public void treeFromXmlInfersElementAndAttributePaths() throws IOException {
        File file = folder.newFile("items.xml");
        Files.write(file.toPath(), ("<root>\n  <item id=\"1\">\n    <name>a</name>\n    <tag>x</tag><tag>y</tag>\n  </item>\n"
                + "  <item id=\"2\"><name>b</name></item>\n</root>").getBytes(StandardCharsets.UTF_8));
        StringBuilder nodes = new StringBuilder();
        // getAllNodes begins with a node that has no name or path, then follows the document's
        // order.
        for (TreeNode node : Tree.fromXml(file).getAllNodes()) {
            nodes.append(node.getFieldName()).append(' ').append(node.getXpathExpression()).append(' ')
                    .append(node.getInstanceCount()).append('/').append(node.getValueCount())
                    .append(node.isRecordBreak() ? " break" : "").append(node.isField() ? " field" : "").append('\n');
        }
        // item repeats under root, so it is the record break, and id, name and tag carry values,
        // so they are fields; the counts are instances/values, and tag's 2 are the two tags of the
        // first item.
        assertEquals("null null 0/0\nroot /root 1/0\nitem /root/item 2/0 break\nid /root/item/@id 2/2 field\n"
                + "name /root/item/name 2/2 field\ntag /root/item/tag 2/2 field\n", nodes.toString());
    }

    @Test
    public void treeFromBrokenXmlFailsAndClosesTheFile() throws IOException {
        File file = folder.newFile("broken.xml");
        Files.write(file.toPath(), "<root><item></root>".getBytes(StandardCharsets.UTF_8));
        try {
            // The unclosed item must raise a DataException.
            Tree.fromXml(file);
            fail();
        } catch (DataException expected) {
        }
        // Each entry of /proc/self/fd is a link to a file this process has open, and none may
        // resolve to the broken file after the failure.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals("file left open", file.getCanonicalPath(), fd.getCanonicalPath());
        }
    }

}
