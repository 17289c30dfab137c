package com.mirotro.datapipeline.internal.io;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes straight through to the wrapped writer (nothing is buffered here). The format flag tells
 * the code that writes through it whether to lay the output out for reading (indents, new lines).
 */
public class CodeWriter extends Writer {

    private final Writer out;
    private boolean format;

    public CodeWriter(Writer out) {
        this.out = out;
    }

    public boolean isFormat() {
        return format;
    }

    public CodeWriter setFormat(boolean format) {
        this.format = format;
        return this;
    }

    @Override
    public void write(char[] chars, int offset, int length) throws IOException {
        out.write(chars, offset, length);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
