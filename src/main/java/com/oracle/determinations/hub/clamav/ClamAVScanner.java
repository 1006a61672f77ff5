package com.oracle.determinations.hub.clamav;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * The interface defining the methods for scanning stream data and buffers using ClamAV.
 */
public interface ClamAVScanner {

    /**
     * Checks whether ClamAV is available and responding.
     *
     * @return <code>true</code> if ClamAV is running normally.
     * @throws ClamAVServiceException if running ClamAV failed.
     */
    boolean ping() throws ClamAVServiceException;

    /**
     * Gets the version of ClamAV used by this scanner.
     *
     * @return the ClamAV version as string.
     */
    String version() throws ClamAVServiceException;

    /**
     * Scans the current content from the {@link java.nio.ByteBuffer}
     * {@code bytes} with ClamAV and returns its results.
     *
     * @param bytes the {@link java.nio.ByteBuffer} instance to scan.
     * @return scan results as a {@link StreamResponse}.
     * @throws ClamAVServiceException if some error occurs while scanning.
     */
    StreamResponse stream(ByteBuffer bytes) throws ClamAVServiceException;

    /**
     * Scans the current content from the input stream {@code inputStream}
     * with ClamAV and returns its results.
     *
     * @param inputStream the stream with the content to scan.
     * @return scan results as a {@link StreamResponse}.
     * @throws ClamAVServiceException if some error occurs while scanning.
     */
    StreamResponse stream(InputStream inputStream) throws ClamAVServiceException;
}
