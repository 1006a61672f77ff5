/*
 * Exposes the remaining bytes of a ByteBuffer as an InputStream by reading straight from that
 * buffer, so the stream and any other holder of the buffer share one position. The buffer's limit
 * is the end of the stream, and mark and reset use the buffer's own mark.
 */
package com.oracle.determinations.util.io;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * {@code ByteBufferInputStream} - an {@link InputStream} over the remaining bytes of a
 * {@link ByteBuffer}. Reading moves the buffer's position; mark and reset are supported.
 */
public class ByteBufferInputStream extends InputStream {

    private final ByteBuffer buffer;

    public ByteBufferInputStream(final ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    @Override
    public int read() {
        // Masks with 0xFF so that a stored byte of -1 comes back as 255 and is not mistaken for
        // the end of the stream.
        return buffer.hasRemaining() ? buffer.get() & 0xFF : -1;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) {
        if (len == 0) {
            return 0;
        }
        if (!buffer.hasRemaining()) {
            return -1;
        }
        final int n = Math.min(len, buffer.remaining());
        buffer.get(b, off, n);
        return n;
    }

    @Override
    public long skip(final long n) {
        if (n <= 0) {
            return 0;
        }
        // The int cast is safe because the count is capped by remaining(); a non-positive n
        // returns earlier, so the position never moves backwards.
        final int skipped = (int) Math.min(n, buffer.remaining());
        buffer.position(buffer.position() + skipped);
        return skipped;
    }

    @Override
    public int available() {
        return buffer.remaining();
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(final int readlimit) {
        buffer.mark();
    }

    @Override
    public synchronized void reset() {
        buffer.reset();
    }
}
