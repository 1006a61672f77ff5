/*
 * Adapts a StAX XMLStreamWriter to the XMLWriter interface, so callers can build a document
 * through chained calls that each return this. Element, text, CDATA, processing-instruction and
 * prolog calls forward directly to the stream writer, which tracks the open-element stack itself,
 * so open and close calls must be balanced and made in nesting order. The Base64 methods stream
 * encoded characters into the current element through a Writer adapter. StAX failures surface as
 * unchecked RuntimeException rather than IOException.
 */
package com.oracle.determinations.util.xml;

import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.io.XMLStreamWriterWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XMLStreamWriterXMLWriter implements XMLWriter {

    private XMLStreamWriter writer;

    public XMLStreamWriterXMLWriter(XMLStreamWriter writer) {
        this.writer = writer;
    }


    /**
     * elementName is not checked: writeEndElement closes whichever element the stream writer
     * opened most recently, so a mismatched name goes unnoticed.
     */
    public XMLWriter closeElement(String elementName) throws IOException {
        try {
            writer.writeEndElement();
            return this;
        } catch (XMLStreamException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * attributes and values are parallel arrays, and values must be at least as long as
     * attributes. An attribute whose value is null is left out, so names {"id","ref"} with values
     * {"7",null} give only id="7". The element stays open for children until closeElement.
     */
    public XMLWriter openElement(String elementName, String[] attributes, String[] values) throws IOException {
        try {
            writer.writeStartElement(elementName);
            for (int idx=0; idx < attributes.length; idx++) {
                if (values[idx] != null) {
                    writer.writeAttribute(attributes[idx], values[idx]);
                }
            }
            return this;
        } catch (XMLStreamException ex) {
            throw new RuntimeException(ex);
        }
    }

    public XMLWriter openElement(String elementName) throws IOException {
        try {
            writer.writeStartElement(elementName);
            return this;
        } catch (XMLStreamException ex) {
            throw new RuntimeException(ex);
        }
    }

    public XMLWriter setCurrentPrefix(String currentPrefix) {


        return this;
    }

    public XMLWriter writeElement(String elementName, String[] attributes, String[] values) throws IOException {
        // Null data still yields a start and end tag pair, not the empty-element form.
        return writeElement(elementName, attributes, values, null);
    }

    public XMLWriter writeElement(String elementName) throws IOException {
        // This resolves to the two-string overload, so it writes a self-closing empty element.
        return writeElement(elementName, null);
    }

    public XMLWriter writeCData(String data) throws IOException {
        try {
            writer.writeCData(data);
            return this;
        } catch (XMLStreamException ex) {
            throw new RuntimeException(ex);
        }
    }

    public XMLWriter writeElement(String elementName, String data) throws IOException {
        try {
            // Null or zero-length data produces an empty element such as <name/>. Otherwise the
            // stream writer escapes markup characters in the text.
            if (data == null || data.length() <= 0) {
                writer.writeEmptyElement(elementName);
            }
            else {
                writer.writeStartElement(elementName);
                writer.writeCharacters(data); // todo do we need CDATA for embedded markup sometimes? ?
                writer.writeEndElement();
            }
            return this;
        } catch (XMLStreamException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Unlike writeElement(String, String), this always writes separate start and end tags, even
     * when data is null or empty. Attributes follow the same null-skipping rule as openElement.
     */
    public XMLWriter writeElement(String elementName, String[] attributes, String[] values, String data) throws IOException {
        try {
            writer.writeStartElement(elementName);
            for (int idx=0; idx < attributes.length; idx++) {
                if (values[idx] != null) {
                    writer.writeAttribute(attributes[idx], values[idx]);
                }
            }
            if (data != null && data.length() > 0) {
                writer.writeCharacters(data);
            }
            writer.writeEndElement();
            return this;
        } catch (XMLStreamException ex) {
            throw new RuntimeException(ex);
        }
    }

    public XMLWriter writeProcessingInstruction(String target, String data) throws IOException {
        try {
            writer.writeProcessingInstruction(target, data);
            return this;
        } catch (XMLStreamException ex) {
            throw new RuntimeException(ex);
        }
    }

    public XMLWriter writeProlog() throws IOException {
        try {
            // This writes the XML declaration, so it belongs before the first element.
            writer.writeStartDocument();
            return this;
        } catch (XMLStreamException ex) {
            throw new RuntimeException(ex);
        }
    }

    public XMLWriter writeString(String data) throws IOException {
        try {
            writer.writeCharacters(data);
            return this;
        } catch (XMLStreamException ex) {
            throw new RuntimeException(ex);
        }
    }

    public XMLWriter writeBase64Bytes(byte[] bytes) throws IOException {
        if (bytes != null && bytes.length > 0) {
            // Encoded characters pass through the adapter as text of the currently open element.
            // Closing the BufferedWriter at the end of the try flushes them before the method
            // returns, so they come before whatever is written next. Null or empty input writes
            // nothing.
            try (BufferedWriter bw = new BufferedWriter(new XMLStreamWriterWriter(writer) ) ) {
                Base64.encode(bytes, 0, bytes.length, bw);
            }
        }
        return this;
    }

    public XMLWriter writeBase64Buffer(ByteBuffer buffer) throws IOException {
        if (buffer != null && buffer.limit() > 0) {
            try (BufferedWriter bw = new BufferedWriter(new XMLStreamWriterWriter(writer))) {
                Base64.encode(buffer, bw);
            }
        }
        return this;
    }

    public XMLWriter writeBase64Stream(InputStream is) throws IOException {
        // The method never closes the input stream, so closing it is left to the caller.
        if (is != null) {
            try (BufferedWriter bw = new BufferedWriter(new XMLStreamWriterWriter(writer))) {
                Base64.encode(is, bw);
            }
        }
        return this;
    }
}
