package com.oracle.determinations.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * {@code Latin1WriterOutputStream} - an {@link OutputStream} that writes each byte to a
 * {@link Writer} as the ISO-8859-1 character of the same value (for ASCII text such as base 64).
 * Closing closes the writer.
 */
public class Latin1WriterOutputStream extends OutputStream {

    private final Writer writer;

    public Latin1WriterOutputStream(final Writer writer) {
        this.writer = writer;
    }

    @Override
    public void write(final int b) throws IOException {
        writer.write(b & 0xFF);
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        final char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            chars[i] = (char) (b[off + i] & 0xFF);
        }
        writer.write(chars, 0, len);
    }

    @Override
    public void flush() throws IOException {
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }
}
