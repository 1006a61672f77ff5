package com.oracle.determinations.util.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * {@code Base64DecoderOutputStream} - decodes the base 64 text (ASCII bytes) written to it and
 * writes the decoded bytes to the underlying stream. White space is ignored; padding ends the
 * data. Any other character, or a partial group at the end, is an error. {@link #close()} checks
 * the end and closes the underlying stream.
 */
public class Base64DecoderOutputStream extends FilterOutputStream {

    private static final int[] VALUES = new int[128];

    static {
        java.util.Arrays.fill(VALUES, -1);
        final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        for (int i = 0; i < alphabet.length(); i++) {
            VALUES[alphabet.charAt(i)] = i;
        }
        // the URL-safe alphabet is accepted too
        VALUES['-'] = 62;
        VALUES['_'] = 63;
    }

    private final int[] quad = new int[4];
    private int quadLength;
    private int padding;
    private boolean closed;

    public Base64DecoderOutputStream(final OutputStream out) {
        super(out);
    }

    @Override
    public void write(final int b) throws IOException {
        final int c = b & 0xFF;
        if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
            return;
        }
        if (c == '=') {
            if (quadLength < 2 || quadLength + padding >= 4) {
                throw new IOException("Invalid base64 padding");
            }
            padding++;
            if (quadLength + padding == 4) {
                decodeGroup();
            }
            return;
        }
        if (padding > 0) {
            throw new IOException("Base64 data after padding");
        }
        final int v = c < 128 ? VALUES[c] : -1;
        if (v < 0) {
            throw new IOException("Invalid base64 character '" + (char) c + "'");
        }
        quad[quadLength++] = v;
        if (quadLength == 4) {
            decodeGroup();
        }
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        for (int i = 0; i < len; i++) {
            write(b[off + i]);
        }
    }

    private void decodeGroup() throws IOException {
        final int n = quadLength;
        out.write((quad[0] << 2) | (quad[1] >> 4));
        if (n > 2) {
            out.write(((quad[1] & 0x0F) << 4) | (quad[2] >> 2));
        }
        if (n > 3) {
            out.write(((quad[2] & 0x03) << 6) | quad[3]);
        }
        quadLength = 0;
        if (padding > 0) {
            // padding ends the data; remember it by leaving padding set
            quadLength = 0;
        }
    }

    /**
     * Decodes an unpadded last group; a single leftover character is an error.
     */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (quadLength == 1) {
                throw new IOException("Truncated base64 data");
            }
            if (quadLength > 1) {
                decodeGroup();
            }
        } finally {
            out.close();
        }
    }
}
