package com.oracle.determinations.util.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * {@code Base64EncoderOutputStream} - encodes the bytes written to it as base 64 (RFC 4648, no
 * line breaks) and writes the encoded ASCII bytes to the underlying stream. {@link #finish()}
 * writes the last partial group with its padding; {@link #close()} finishes (if not yet done) and
 * closes the underlying stream.
 */
public class Base64EncoderOutputStream extends FilterOutputStream {

    private static final byte[] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes(java.nio.charset.StandardCharsets.US_ASCII);

    private final byte[] group = new byte[3];
    private int groupLength;
    private final byte[] encoded = new byte[4];
    private boolean finished;

    public Base64EncoderOutputStream(final OutputStream out) {
        super(out);
    }

    @Override
    public void write(final int b) throws IOException {
        if (finished) {
            throw new IOException("Base64 stream already finished");
        }
        group[groupLength++] = (byte) b;
        if (groupLength == 3) {
            encodeGroup();
        }
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        for (int i = 0; i < len; i++) {
            write(b[off + i]);
        }
    }

    private void encodeGroup() throws IOException {
        final int b0 = group[0] & 0xFF;
        final int b1 = groupLength > 1 ? group[1] & 0xFF : 0;
        final int b2 = groupLength > 2 ? group[2] & 0xFF : 0;
        encoded[0] = ALPHABET[b0 >> 2];
        encoded[1] = ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)];
        encoded[2] = groupLength > 1 ? ALPHABET[((b1 & 0x0F) << 2) | (b2 >> 6)] : (byte) '=';
        encoded[3] = groupLength > 2 ? ALPHABET[b2 & 0x3F] : (byte) '=';
        out.write(encoded, 0, 4);
        groupLength = 0;
    }

    /**
     * Writes the last partial group, padded; nothing more may be written.
     */
    public void finish() throws IOException {
        if (!finished) {
            if (groupLength > 0) {
                encodeGroup();
            }
            finished = true;
            out.flush();
        }
    }

    @Override
    public void close() throws IOException {
        finish();
        out.close();
    }
}
