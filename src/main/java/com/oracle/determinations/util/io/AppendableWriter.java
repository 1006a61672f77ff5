package com.oracle.determinations.util.io;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.Writer;

/**
 * {@code AppendableWriter} - a {@link Writer} that hands its characters to an
 * {@link Appendable}. Flushing flushes the appendable if it can be flushed; closing does not close
 * it, so a caller's output stays open.
 */
public class AppendableWriter extends Writer {

    private final Appendable appendable;

    public AppendableWriter(final Appendable appendable) {
        this.appendable = appendable;
    }

    @Override
    public void write(final int c) throws IOException {
        appendable.append((char) c);
    }

    @Override
    public void write(final char[] cbuf, final int off, final int len) throws IOException {
        appendable.append(java.nio.CharBuffer.wrap(cbuf, off, len));
    }

    @Override
    public void write(final String str, final int off, final int len) throws IOException {
        appendable.append(str, off, off + len);
    }

    @Override
    public Writer append(final CharSequence csq) throws IOException {
        appendable.append(csq);
        return this;
    }

    @Override
    public Writer append(final CharSequence csq, final int start, final int end) throws IOException {
        appendable.append(csq, start, end);
        return this;
    }

    @Override
    public void flush() throws IOException {
        if (appendable instanceof Flushable) {
            ((Flushable) appendable).flush();
        }
    }

    /**
     * Flushes; the appendable is left open (it is not this writer's to close).
     */
    @Override
    public void close() throws IOException {
        if (!(appendable instanceof Closeable)) {
            return;
        }
        flush();
    }
}
