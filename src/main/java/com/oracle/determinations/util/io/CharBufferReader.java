/*
 * Exposes the remaining characters of a CharBuffer as a Reader that reads straight from that
 * buffer, so the reader and the buffer share one position. Mark and reset use the buffer's own
 * mark, and closing has nothing to release.
 */
package com.oracle.determinations.util.io;

import java.io.Reader;
import java.nio.CharBuffer;

/**
 * {@code CharBufferReader} - a {@link Reader} over the remaining characters of a
 * {@link CharBuffer}; reading moves the buffer's position.
 */
public class CharBufferReader extends Reader {

    private final CharBuffer buffer;

    public CharBufferReader(final CharBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public int read() {
        return buffer.hasRemaining() ? buffer.get() : -1;
    }

    @Override
    public int read(final char[] cbuf, final int off, final int len) {
        if (len == 0) {
            return 0;
        }
        if (!buffer.hasRemaining()) {
            return -1;
        }
        final int n = Math.min(len, buffer.remaining());
        buffer.get(cbuf, off, n);
        return n;
    }

    @Override
    public long skip(final long n) {
        // Clamps n between 0 and the characters left, so a negative n skips nothing and the cast
        // cannot overflow; for example, n 10 with 4 characters left skips 4.
        final int skipped = (int) Math.max(0, Math.min(n, buffer.remaining()));
        buffer.position(buffer.position() + skipped);
        return skipped;
    }

    @Override
    public boolean ready() {
        // All content is already in memory, so a read never blocks.
        return true;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void mark(final int readAheadLimit) {
        buffer.mark();
    }

    @Override
    public void reset() {
        buffer.reset();
    }

    @Override
    public void close() {
        // nothing to release
    }
}
