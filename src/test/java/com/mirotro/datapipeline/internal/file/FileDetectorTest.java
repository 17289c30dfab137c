/*
 * Checks how FileDetector judges a file's type and CSV separator from temporary files, and
 * separately that closing a MultipartOutputStream twice queues its end marker once. A known
 * extension decides the type even when the content disagrees; without one the leading bytes or
 * text decide.
 */
package com.mirotro.datapipeline.internal.file;

import static org.junit.Assert.assertEquals;

import com.mirotro.datapipeline.internal.io.MultipartOutputStream;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileDetectorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call writes a new file in the temporary folder, which JUnit deletes after the test.
     */
    private FileDetector detector(String name, byte[] content) throws IOException {
        File file = folder.newFile(name);
        Files.write(file.toPath(), content);
        return new FileDetector(file);
    }

    private FileDetector detector(String name, String content) throws IOException {
        return detector(name, content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void tellsTypesApartByExtensionThenContent() throws IOException {
        // The .json extension wins over content that looks like XML.
        assertEquals(FileType.JSON, detector("a.json", "<a/>").getFileType());
        // Only the last extension counts, and even an empty file is XLSX by it.
        assertEquals(FileType.XLSX, detector("a.b.xlsx", "").getFileType());
        assertEquals(FileType.XML, detector("a", "<a><b/></a>").getFileType());
        assertEquals(FileType.JSON, detector("b", "{\"a\": [1, 2]}").getFileType());
        assertEquals(FileType.TEXT, detector("c", "just some words here, nothing else to see in this line").getFileType());
        // With no extension, the leading bytes alone choose between XLSX, XLS and BINARY.
        assertEquals(FileType.XLSX, detector("d", new byte[] {0x50, 0x4B, 3, 4}).getFileType());
        assertEquals(FileType.XLS, detector("e", new byte[] {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0,
                (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1, 0}).getFileType());
        assertEquals(FileType.BINARY, detector("f", new byte[] {1, 2, 3, 4, 5, 6, 7, 8}).getFileType());
    }

    @Test
    public void findsCsvSeparator() throws IOException {
        // The same comma count on each line makes a file with no extension CSV.
        FileDetector comma = detector("g", "a,b,c\n1,2,3\n");
        assertEquals(FileType.CSV, comma.getFileType());
        assertEquals(',', comma.getCsvFieldSeparator());
        // The first line has two semicolons and no comma, the second two semicolons and one comma,
        // so only the semicolon is consistent.
        assertEquals(';', detector("h.csv", "a;b;c\n1;2,5;3\n").getCsvFieldSeparator());
        assertEquals('\t', detector("i", "a\tb\tc\n1\t2\t3\n").getCsvFieldSeparator());
        // One each of comma, semicolon and pipe leaves no clear separator, which gives -1.
        assertEquals(-1, detector("j", "a,b;c|d\n").getCsvFieldSeparator());
        // A file named as XML gets no separator, however CSV-like its content.
        assertEquals(-1, detector("k.xml", "a,b,c").getCsvFieldSeparator());
    }

    @Test
    public void multipartStreamClosedTwiceQueuesEofOnce() throws IOException {
        MultipartOutputStream out = new MultipartOutputStream(2, 3);
        out.write("abc".getBytes(StandardCharsets.UTF_8));
        out.close();
        // The second close must not add a second end marker.
        out.close();
        // parts "ab" and "c", then EOF
        assertEquals(3, out.getPartQueue().size());
    }

}
