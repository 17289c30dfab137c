/*
 * Guesses the kind of a file, first from the text after the last dot of its name and otherwise
 * from the first bytes of its content. getFileType works out the type once and caches it. Reading
 * the sample fills the buffer, its length, a 256-slot byte histogram and the binary flag. So the
 * getters return null, zero or false until a sample has been read, which happens only when the
 * name gives no type or a separator is requested. Binary samples are matched against two
 * leading-byte patterns. Text samples are scored by counting marker characters for XML, JSON and
 * delimited data.
 */
package com.mirotro.datapipeline.internal.file;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.internal.lang.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FileDetector {
    
    /**
     * Only the first 2048 bytes are sampled, and a single read call may return fewer.
     */
    private static final int sampleSize = 2048;
    /**
     * Share of the sample that the marker characters must exceed: with a full 2048-byte sample
     * that means more than 40.96, so at least 41 markers.
     */
    private static final double minRatio = 0.02d;
    private static final int[] xlsSignature = {0xd0, 0xCF, 0x11, 0xE0, 0xA1, 0xB1, 0x1A, 0xE1};
    
    private final File file;
    private byte[] buffer;
    private int bufferLength; 
    private int[] histogram;
    private boolean binary;
    private FileType fileType;

    public FileDetector(File file) {
        this.file = file;
    }
    
    public File getFile() {
        return this.file;
    }
    
    public byte[] getBuffer() {
        return this.buffer;
    }

    public int getBufferSize() {
        return this.bufferLength;
    }

    public int[] getHistogram() {
        return this.histogram;
    }

    public boolean isBinary() {
        return this.binary;
    }

    public FileType getFileType() {
        if (this.fileType == null) {
            this.fileType = this.detectType();
        }
        return this.fileType;
    }

    private FileType detectType() {
        FileType fileType = typeFromExtension(this.file);
        if (fileType != null) {
            return fileType;
        }

        this.readSample();

        if (this.binary) {
            // A binary sample whose first two bytes are 0x50 and 0x4B is reported as XLSX.
            // Otherwise all eight bytes must match the signature table to give XLS, and the first
            // mismatch gives BINARY.
            if (this.buffer[0] == 0x50 && this.buffer[1] == 0x4B) {
                return FileType.XLSX;
            }

            for (int i = 0; i < xlsSignature.length; i++) {
                if ((this.buffer[i] & 0xff) != xlsSignature[i]) {
                    return FileType.BINARY;
                }
            }
            return FileType.XLS;
        }

        // assume text
        final int size = this.bufferLength;
        // Each score sums the sample counts of that format's marker characters. XML wins only over
        // a strictly smaller JSON score, so equal scores fall through to the CSV test. Example: a
        // 1000-byte sample with 30 angle brackets or slashes and 5 braces gives 30/1000 = 0.03,
        // above 0.02, so the result is XML.
        final int xml = this.histogram['<'] + this.histogram['>'] + this.histogram['/'];
        final int json = this.histogram['{'] + this.histogram['}'] + this.histogram['['] + this.histogram[']'] + this.histogram[':'];
        final int csv = this.histogram[','] + this.histogram[';'] + this.histogram['|'] + this.histogram['\t'] + this.histogram['^'];

        if (xml > json && (((double) xml) / size) > minRatio) {
            return FileType.XML;
        }

        if (json > xml && (((double) json) / size) > minRatio) {
            return FileType.JSON;
        }

        if ((((double) csv) / size) > minRatio) {
            return FileType.CSV;
        }

        return FileType.TEXT;
    }

    /**
     * Returns the separator whose count is greater than the other four combined, or -1 when the
     * type is not CSV or no candidate dominates. For example, 40 commas against 10 semicolons and
     * 5 tabs gives ','.
     */
    public int getCsvFieldSeparator() {
        if (this.getFileType() != FileType.CSV) {
            return -1;
        }

        // When the type came from the file name, no sample has been read yet, so the histogram is
        // built here.
        if (this.histogram == null) {
            this.readSample();
        }

        int comma = this.histogram[','];
        int tab = this.histogram['\t'];
        int pipe = this.histogram['|'];
        int semi = this.histogram[';'];
        int hat = this.histogram['^'];

        if (comma > semi + pipe + tab + hat) {
            return ',';
        }

        if (tab > comma + semi + pipe + hat) {
            return '\t';
        }

        if (pipe > comma + semi + tab + hat) {
            return '|';
        }

        if (semi > comma + pipe + tab + hat) {
            return ';';
        }

        if (hat > comma + semi + pipe + tab) {
            return '^';
        }
        
        return -1;
    }

    /**
     * Takes the text after the last dot and returns the first constant whose getFileExtension
     * matches it through Util.equals. Returns null when the name has no dot or nothing matches; a
     * trailing dot gives an empty extension.
     */
    private static FileType typeFromExtension(File file) {
        final String name = file.getName();
        int i = name.lastIndexOf('.');
        if (i < 0) {
            return null;
        }
        String extension = name.substring(i + 1);
        for (FileType fileType : FileType.values()) {
            if (Util.equals(extension, fileType.getFileExtension())) {
                return fileType;
            }
        }
        return null;
    }

    private void readSample() {
        try {
            {
                // The finally block closes the stream even when the read throws.
                InputStream in = new FileInputStream(this.file);
                try {
                    this.buffer = new byte[sampleSize];
                    this.bufferLength = in.read(this.buffer);
                } finally {
                    in.close();
                }
            }

            // Bytes are masked to 0..255 so that negative byte values still index the 256-slot
            // histogram.
            this.histogram = new int[256];
            for (int i = 0; i < this.bufferLength; i++) {
                int b = this.buffer[i] & 0xff;
                this.histogram[b]++;
            }

            this.binary = hasBinaryByte(this.histogram);

        } catch (Throwable t) {
            // Any failure, including a file that cannot be opened, leaves through
            // DataException.wrap.
            throw DataException.wrap(t);
        }
    }

    /**
     * Treats the sample as binary when it holds any byte below 32 other than tab, newline and
     * carriage return, or byte 127. Bytes 128 to 255 never count, so text in a multi-byte encoding
     * stays text.
     */
    private static boolean hasBinaryByte(int[] histogram) {
        for (int i = 0; i < 32; i++) {
            if (histogram[i] > 0 && i != '\t' && i != '\n' && i != '\r') {
                return true;
            }
        }
        if (histogram[127] > 0) {
            return true;
        }
        return false;
    }

}
