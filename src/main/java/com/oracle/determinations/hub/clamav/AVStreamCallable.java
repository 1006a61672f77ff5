/*
 * Wraps a scanner and an input stream as a task for an executor, so that calling it passes the
 * stream to the scanner and returns its response.
 */
package com.oracle.determinations.hub.clamav;

import java.io.InputStream;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * A {@linkplain Callable} wrapper enabling scanning a stream using a {@linkplain ClamAVScanner}.
 */
public final class AVStreamCallable implements Callable<StreamResponse> {

    private final ClamAVScanner client;
    private final InputStream stream;

    public AVStreamCallable(final ClamAVScanner client, final InputStream stream) {
        this.client = Objects.requireNonNull(client);
        this.stream = Objects.requireNonNull(stream);
    }

    @Override
    public StreamResponse call() throws ClamAVServiceException {
        // The scan reads the stream from its current position, so calling this task a second time
        // scans only whatever the first call left unread.
        return client.stream(stream);
    }
}
