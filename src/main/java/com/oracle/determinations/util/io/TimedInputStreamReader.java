package com.oracle.determinations.util.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * {@code TimedInputStreamReader} - reads the lines of a stream (such as standard input) up to its
 * end, within a time limit and a limit on the number of lines. Going past either limit is an
 * error, so a program waiting for piped input does not hang.
 */
public class TimedInputStreamReader {

    private final InputStream inputStream;
    private final int maxReadSeconds;
    private final int maxLines;
    private final boolean ignoreBlankLines;

    /**
     * @param inputStream      the stream to read
     * @param maxReadSeconds   the most time to spend reading, in seconds
     * @param maxLines         the most lines to accept
     * @param ignoreBlankLines whether blank lines are left out (and not counted)
     */
    public TimedInputStreamReader(final InputStream inputStream, final int maxReadSeconds, final int maxLines,
                                  final Boolean ignoreBlankLines) {
        this.inputStream = inputStream;
        this.maxReadSeconds = maxReadSeconds;
        this.maxLines = maxLines;
        this.ignoreBlankLines = Boolean.TRUE.equals(ignoreBlankLines);
    }

    /**
     * Reads the lines (trimmed) until the end of the stream.
     *
     * @throws IOException on a read error, or when the time or line limit is exceeded
     */
    public String[] readInputStream() throws IOException {
        final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            final Thread t = new Thread(r, "timed-input-reader");
            t.setDaemon(true);
            return t;
        });
        try {
            final Future<List<String>> lines = executor.submit(this::readLines);
            return lines.get(maxReadSeconds, TimeUnit.SECONDS).toArray(new String[0]);
        } catch (TimeoutException e) {
            throw new IOException("No end of input within " + maxReadSeconds + " seconds");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while reading input", e);
        } catch (ExecutionException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            throw new IOException(cause.getMessage(), cause);
        } finally {
            executor.shutdownNow();
        }
    }

    private List<String> readLines() throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.defaultCharset()));
        final List<String> lines = new ArrayList<>();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (ignoreBlankLines && line.isEmpty()) {
                continue;
            }
            if (lines.size() == maxLines) {
                throw new IOException("More than " + maxLines + " lines of input");
            }
            lines.add(line);
        }
        return lines;
    }
}
