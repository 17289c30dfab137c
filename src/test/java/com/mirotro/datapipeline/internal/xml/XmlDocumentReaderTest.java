/*
 * Checks that XmlDocumentReader turns a whole XML document into one record tree, and that parse
 * and close failures come out as DataException with the file released. The readAsJson helper is
 * the common path: readRoot, write the tree with JsonDocumentWriter, close, then compare the JSON
 * text. Flags on the reader switch off the synthetic root and the folding of text-only elements.
 */
package com.mirotro.datapipeline.internal.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.internal.json.JsonDocumentWriter;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.util.StreamReaderDelegate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlDocumentReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The sample holds an attribute, a repeated element, an entity and a CDATA section inside one
     * text node, and an empty element.
     */
    private static final String XML = "<order id=\"7\">\n  <line><sku>a</sku><qty>2</qty></line>\n"
            + "  <line><sku>b</sku><qty>1</qty></line>\n  <note>x &amp; <![CDATA[y]]></note>\n  <empty/>\n</order>";

    private static String readAsJson(XmlDocumentReader reader) {
        StringWriter json = new StringWriter();
        JsonDocumentWriter writer = new JsonDocumentWriter(json);
        // readRoot returns the whole document as one root record, written out in a single call.
        writer.write(reader.readRoot());
        writer.close();
        return json.toString();
    }

    @Test
    public void readsDocumentIntoOneRecordTreeAndWritesItAsJson() {
        // Attributes become fields prefixed with @, and repeated elements become an array.
        // Text-only elements collapse to their text, the entity and the CDATA part join into "x &
        // y", and the empty element becomes null.
        String order = "{\"@id\":\"7\",\"line\":[{\"sku\":\"a\",\"qty\":\"2\"},{\"sku\":\"b\",\"qty\":\"1\"}],"
                + "\"note\":\"x & y\",\"empty\":null}";
        // By default the root element is wrapped in a record keyed by its name.
        assertEquals("{\"order\":" + order + "}", readAsJson(new XmlDocumentReader(new StringReader(XML))));
        // With the synthetic root off, the order element itself is the top record.
        assertEquals(order, readAsJson(new XmlDocumentReader(new StringReader(XML)).setCreateSyntheticRoot(false)));
        // When text records are not mapped to fields, each text stays a $text field inside its
        // element's record, and the empty element stays an empty record instead of null.
        assertEquals("{\"order\":{\"@id\":\"7\",\"line\":[{\"sku\":{\"$text\":\"a\"},\"qty\":{\"$text\":\"2\"}},"
                + "{\"sku\":{\"$text\":\"b\"},\"qty\":{\"$text\":\"1\"}}],\"note\":{\"$text\":\"x & y\"},\"empty\":{}}}",
                readAsJson(new XmlDocumentReader(new StringReader(XML)).setMapTextRecordsToFields(false)));
    }

    @Test
    public void aBrokenFileFailsAndIsClosed() throws IOException {
        File file = folder.newFile("a.xml");
        // The closing tag c does not match b, so parsing fails partway through the document.
        Files.write(file.toPath(), "<a><b>1</c></a>".getBytes(StandardCharsets.UTF_8));
        try {
            new XmlDocumentReader(file).readRoot();
            fail();
        } catch (DataException expected) {
        }
        // Lists this process's open file descriptors through Linux /proc. None of them may resolve
        // to the test file after readRoot has failed.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals("file left open", file.getCanonicalPath(), fd.getCanonicalPath());
        }
    }

    @Test
    public void emptyElementAmongRepeatedOnesIsANullItem() {
        // An empty t between two others keeps its place in the array as null.
        assertEquals("{\"t\":[\"1\",null,\"3\"]}",
                readAsJson(new XmlDocumentReader(new StringReader("<r><t>1</t><t/><t>3</t></r>")).setCreateSyntheticRoot(false)));
    }

    @Test
    public void closeFailureIsThrown() throws XMLStreamException {
        // The reader can also wrap an existing XMLStreamReader; this delegate parses normally but
        // throws when closed.
        XmlDocumentReader reader = new XmlDocumentReader(new StreamReaderDelegate(
                XMLInputFactory.newInstance().createXMLStreamReader(new StringReader("<a/>"))) {
            @Override
            public void close() throws XMLStreamException {
                throw new XMLStreamException("cannot close");
            }
        });
        try {
            // Parsing succeeds, so the only error comes from the close inside readRoot, and it
            // must arrive as the cause of a DataException.
            reader.readRoot();
            fail("close failure swallowed");
        } catch (DataException e) {
            assertEquals("cannot close", e.getCause().getMessage());
        }
    }

}
