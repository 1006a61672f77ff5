package com.oracle.determinations.util.io;

import java.io.IOException;
import java.io.Writer;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * {@code XMLStreamWriterWriter} - a {@link Writer} whose characters become character content of
 * the element that is open in an {@link XMLStreamWriter} (escaped by it). Closing flushes but does
 * not close the XML writer.
 */
public class XMLStreamWriterWriter extends Writer {

    private final XMLStreamWriter writer;

    public XMLStreamWriterWriter(final XMLStreamWriter writer) {
        this.writer = writer;
    }

    @Override
    public void write(final char[] cbuf, final int off, final int len) throws IOException {
        try {
            writer.writeCharacters(cbuf, off, len);
        } catch (XMLStreamException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public void write(final String str, final int off, final int len) throws IOException {
        try {
            writer.writeCharacters(str.substring(off, off + len));
        } catch (XMLStreamException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public void flush() throws IOException {
        try {
            writer.flush();
        } catch (XMLStreamException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public void close() throws IOException {
        flush();
    }
}
