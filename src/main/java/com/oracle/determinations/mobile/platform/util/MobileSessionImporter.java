/*
 * Imports session data written by MobileSessionExporter into an existing engine session.
 * readSessionData copies the session-data document into a string, leaving out any attachments
 * element. It copies every other child element through writeCurrentElement, then hands the rebuilt
 * text to the engine's SessionImporter. XMLStreamException failures are rethrown as XDSException,
 * and a document whose first element is not session-data is rejected the same way.
 */
package com.oracle.determinations.mobile.platform.util;

import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.exceptions.XDSException;
import com.oracle.determinations.engine.xds.SessionImporter;
import com.oracle.determinations.util.xml.XMLStreamUtils;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Reads session data in the layout written by MobileSessionExporter into an existing session: the
 * engine's session-data document, with an optional attachments element after the entity, whose
 * content is skipped.
 */
public class MobileSessionImporter {

    private MobileSessionImporter() {
    }

    public static void readSessionData(XMLStreamReader reader, Session session) {
        try {
            // The session data less the attachments is handed to the engine's importer.
            StringWriter engineData = new StringWriter();
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(engineData);
            writer.writeStartDocument();
            // Skips the prolog and any leading events so the reader stands on the first start tag.
            while (reader.getEventType() != XMLStreamConstants.START_ELEMENT) {
                reader.next();
            }
            if (!"session-data".equals(reader.getLocalName())) {
                throw new XDSException("Expected session-data but found " + reader.getLocalName());
            }
            writer.writeStartElement(reader.getLocalName());
            // Only default namespace declarations are carried over; prefixed ones on session-data
            // are dropped.
            for (int i = 0; i < reader.getNamespaceCount(); i++) {
                if (reader.getNamespacePrefix(i) == null || reader.getNamespacePrefix(i).length() == 0) {
                    writer.writeDefaultNamespace(reader.getNamespaceURI(i));
                }
            }
            // nextTag walks the direct children of session-data and stops at its end tag, so each
            // pass must leave the reader on the end tag of the child it handled.
            for (int event = reader.nextTag(); event == XMLStreamConstants.START_ELEMENT; event = reader.nextTag()) {
                if ("attachments".equals(reader.getLocalName())) {
                    // The attachment content is discarded and never reaches the engine.
                    XMLStreamUtils.skipInnerXML(reader);
                } else {
                    writeCurrentElement(reader, writer);
                }
            }
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.flush();
            // The engine importer receives only the rebuilt document, never the original reader.
            new SessionImporter().readSessionData(
                XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(engineData.toString())), session);
        } catch (XMLStreamException ex) {
            // Parse errors are rethrown as XDSException with the original as the cause.
            throw new XDSException("Failed to import session: " + ex.getMessage(), ex);
        }
    }

    /**
     * Copies the element the reader is on, with its content, leaving the reader on its end tag.
     */
    private static void writeCurrentElement(XMLStreamReader reader, XMLStreamWriter writer) throws XMLStreamException {
        int depth = 0;
        do {
            int event = reader.getEventType();
            if (event == XMLStreamConstants.START_ELEMENT) {
                depth++;
                // Elements are rewritten by local name only, and they pick up the default
                // namespace declared on session-data.
                writer.writeStartElement(reader.getLocalName());
                for (int i = 0; i < reader.getAttributeCount(); i++) {
                    writer.writeAttribute(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
                }
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                depth--;
                writer.writeEndElement();
            } else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
                writer.writeCharacters(reader.getText());
            }
            // The reader advances only while inside the element, so it stops on the element's end
            // tag, which is the position the caller's nextTag loop needs.
            if (depth > 0) {
                reader.next();
            }
        } while (depth > 0);
    }
}
