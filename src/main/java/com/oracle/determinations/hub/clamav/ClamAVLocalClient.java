/*
 * Scans content by starting the local ClamAV executable at the configured path as a new child
 * process on every call, and keeps no state besides that path. The ping method runs it with "-h"
 * and checks the exit code and the output text. The version method runs it with "-V" and returns
 * the first output line. Scanning pipes the content to the process's standard input and wraps the
 * first output line in a StreamResponse. IO failures become ClamAVServiceException, and during a
 * scan an interrupt yields StreamResponse.INTERRUPTED instead of an exception.
 */
package com.oracle.determinations.hub.clamav;

import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public final class ClamAVLocalClient implements ClamAVScanner {

    private final String systemPath;

    public ClamAVLocalClient(final String systemPath) {
        this.systemPath = Objects.requireNonNull(systemPath);
    }

    @Override
    public boolean ping() throws ClamAVServiceException {
        final ProcessBuilder builder = new ProcessBuilder(systemPath, "-h");

        try {
            final Process p = builder.start();
            final String result;

            try (final InputStream processInput = p.getInputStream()) {
                final StringBuilder sb = new StringBuilder();
                final byte[] buffer = new byte[1024];

                // Reads until read returns -1 at end of output; because US-ASCII is single-byte,
                // decoding each chunk separately cannot split a character.
                for (int sz = processInput.read(buffer); 0 <= sz; sz = processInput.read(buffer)) {
                    sb.append(new String(buffer, 0, sz, StandardCharsets.US_ASCII));
                }

                result = sb.toString();
            }

            // Output is drained before waiting, so the child cannot block on a full pipe while
            // this thread waits for it to exit.
            final int exitValue = p.waitFor();
            // Both conditions must hold: a process that exits with 0 but never prints "ClamAV"
            // gives false, and so does one that prints it but exits with 1.
            return 0 == exitValue && result.contains("ClamAV");
        } catch (final InterruptedException e) {
            throw new ClamAVServiceException("Process interrupted", e);
        } catch (final IOException e) {
            throw new ClamAVServiceException("Cannot start process", e);
        }
    }

    @Override
    public String version() throws ClamAVServiceException {
        final ProcessBuilder builder = new ProcessBuilder(systemPath, "-V");

        try {
            final Process p = builder.start();
            final String result;

            try (final InputStream processInput = p.getInputStream()) {
                final StringBuilder sb = new StringBuilder();
                final byte[] buffer = new byte[1024];

                for (int sz = processInput.read(buffer); 0 <= sz; sz = processInput.read(buffer)) {
                    sb.append(new String(buffer, 0, sz, StandardCharsets.US_ASCII));
                }

                // Keeps only the first line, so "abc\ndef" becomes "abc"; a newline at index 0
                // fails the "0 <" test and the whole text is kept.
                final int lf = sb.indexOf("\n");

                if (0 < lf) {
                    sb.setLength(lf);
                }

                result = sb.toString();
            }

            // The exit code is ignored here; waiting only ensures the process has finished before
            // returning.
            p.waitFor();
            return result;
        } catch (final InterruptedException e) {
            throw new ClamAVServiceException("Process interrupted", e);
        } catch (final IOException e) {
            throw new ClamAVServiceException("Cannot start process", e);
        }
    }

    @Override
    public StreamResponse stream(final ByteBuffer buff) throws ClamAVServiceException {
        return stream(new ByteBufferInputStream(buff));
    }

    @Override
    public StreamResponse stream(final InputStream stream)
        throws ClamAVServiceException {
        // The "-" argument goes with writing the content to the process's standard input rather
        // than naming a file.
        final ProcessBuilder builder = new ProcessBuilder(systemPath, "-");

        try {
            final Process p = builder.start();

            // Closing the process input signals end of content; without it the scanner would keep
            // waiting for data and the read loop below would never see end of output.
            try (final OutputStream processOutput = p.getOutputStream()) {
                StreamUtils.copyStream(stream, processOutput);
            }

            final String result;

            try (final InputStream processInput = p.getInputStream()) {
                // The interrupt flag is only tested, not cleared, so the caller can still see it
                // after INTERRUPTED is returned.
                if (Thread.currentThread().isInterrupted()) {
                    return StreamResponse.INTERRUPTED;
                }

                final StringBuilder sb = new StringBuilder();
                final byte[] buffer = new byte[1024];

                for (int sz = processInput.read(buffer); 0 <= sz; sz = processInput.read(buffer)) {
                    sb.append(new String(buffer, 0, sz, StandardCharsets.US_ASCII));

                    // Checked after every chunk, so an interrupted scan stops reading within one
                    // 1024-byte read.
                    if (Thread.currentThread().isInterrupted()) {
                        return StreamResponse.INTERRUPTED;
                    }
                }

                final int lf = sb.indexOf("\n");

                if (0 < lf) {
                    sb.setLength(lf);
                }

                result = sb.toString();
            }

            p.waitFor();
            return new StreamResponse(result);
        } catch (final RuntimeException e) {
            final Throwable cause = e.getCause();

            if (cause instanceof IOException) {
                throw new ClamAVServiceException("Cannot perform virus scan", cause);
            } else {
                throw new ClamAVServiceException("Cannot perform virus scan", e);
            }
        } catch (final InterruptedException e) {
            // Unlike ping and version, an interrupted wait during a scan returns INTERRUPTED
            // rather than throwing.
            return StreamResponse.INTERRUPTED;
        } catch (final IOException e) {
            throw new ClamAVServiceException("Cannot perform virus scan", e);
        }
    }

    /**
     * Expects the executable path in args[0]; args[1] is "-h" to ping, "-v" to print the version,
     * or any other value, taken as a file path to scan.
     */
    public static void main(final String[] args) throws Exception {
        final ClamAVLocalClient client = new ClamAVLocalClient(args[0]);

        switch (args[1]) {
        case "-h": {
            System.out.println(client.ping());
            break;
        }

        case "-v": {
            System.out.println(client.version());
            break;
        }

        default: {
            final StreamResponse response = client.stream(new FileInputStream(args[1]));
            System.out.println(response);
            break;
        }
        }
    }
}
