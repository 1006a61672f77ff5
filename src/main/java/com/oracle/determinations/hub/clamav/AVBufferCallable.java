/*
 * Wraps a scanner and a byte buffer as a task for an executor, so that calling it scans the
 * buffer's content and returns the scanner's response.
 */
package com.oracle.determinations.hub.clamav;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * A {@linkplain Callable} wrapper enabling scanning a buffer using a {@linkplain ClamAVScanner}.
 */
public final class AVBufferCallable implements Callable<StreamResponse> {

    private final ClamAVScanner client;
    private final ByteBuffer buffer;

    public AVBufferCallable(final ClamAVScanner client, final ByteBuffer buffer) {
        this.client = Objects.requireNonNull(client);
        // The duplicate shares the content but has its own position and limit, so rewinding it
        // makes every scan start at index zero without moving the caller's buffer position.
        this.buffer = buffer.duplicate();
        this.buffer.rewind();
    }

    @Override
    public StreamResponse call() throws Exception {
        return client.stream(buffer);
    }
}
