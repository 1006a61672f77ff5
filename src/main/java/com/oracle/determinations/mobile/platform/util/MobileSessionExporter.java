package com.oracle.determinations.mobile.platform.util;

import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.xds.DefaultExportFilter;
import com.oracle.determinations.engine.xds.SessionExportFilter;
import com.oracle.determinations.engine.xds.SessionExporter;
import com.oracle.determinations.engine.xds.VerboseExportFilter;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.util.Base64;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * This class writes out the current session, returning the data in xds format
 */
public class MobileSessionExporter {
    private final SessionExportFilter m_Filter;
    private boolean m_OutputAttachments;

    /**
     * verbose picks the export filter once for the life of this exporter. outputAttachments adds
     * an attachments element after the global entity.
     */
    public MobileSessionExporter (boolean verbose, boolean outputAttachments) {
        if (verbose) {
            m_Filter = VerboseExportFilter.INSTANCE;
        }
        else {
            m_Filter = DefaultExportFilter.INSTANCE;
        }
        m_OutputAttachments = outputAttachments;
    }

    /**
     * Export the data of the given interview session, starting from its
     * global entity instance.
     * <p/>
     * The writer is flushed but not closed.
     */
    public void writeSessionData (XMLStreamWriter writer, InterviewSession interviewSession) throws XMLStreamException{
        Session session = interviewSession.getRuleSession();
        // The engine writes the session-data document (the global entity element, whose id is its
        // name, holding the instances). It is copied into the writer up to the end of
        // session-data, so that the attachments can follow the entity element inside it, the
        // order MobileSessionImporter reads them in.
        StringWriter engineData = new StringWriter();
        new SessionExporter(m_Filter).writeSessionData(XMLOutputFactory.newInstance().createXMLStreamWriter(engineData), session);
        XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(engineData.toString()));
        writer.writeStartDocument();
        copyElement(reader, writer, false);

        // Write attachments if required
        if(m_OutputAttachments) {
            writeAttachments(writer, interviewSession);
        }

        writer.writeEndElement(); // session-data
        writer.writeEndDocument();
        writer.flush();
    }

    /**
     * Copies the next element of the reader (with its namespaces, attributes and content) into the
     * writer; without the end tag when close is false, leaving the element open.
     */
    private static void copyElement(XMLStreamReader reader, XMLStreamWriter writer, boolean close) throws XMLStreamException {
        int depth = 0;
        while (reader.hasNext()) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                depth++;
                String ns = reader.getNamespaceURI();
                if (ns == null || ns.length() == 0) {
                    writer.writeStartElement(reader.getLocalName());
                } else {
                    writer.writeStartElement(reader.getPrefix() == null ? "" : reader.getPrefix(), reader.getLocalName(), ns);
                }
                for (int i = 0; i < reader.getNamespaceCount(); i++) {
                    String prefix = reader.getNamespacePrefix(i);
                    if (prefix == null || prefix.length() == 0) {
                        writer.writeDefaultNamespace(reader.getNamespaceURI(i));
                    } else {
                        writer.writeNamespace(prefix, reader.getNamespaceURI(i));
                    }
                }
                for (int i = 0; i < reader.getAttributeCount(); i++) {
                    writer.writeAttribute(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
                }
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                depth--;
                if (depth == 0 && !close) {
                    return;
                }
                writer.writeEndElement();
                if (depth == 0) {
                    return;
                }
            } else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA
                       || event == XMLStreamConstants.SPACE) {
                if (depth > 0) {
                    writer.writeCharacters(reader.getText());
                }
            }
        }
    }

    /**
     * Write file attachments
     */
     private void writeAttachments(XMLStreamWriter writer, InterviewSession interviewSession) throws XMLStreamException {

         writer.writeStartElement("attachments");
         // Attachment files are generated again on each export.
         List<InterviewAttachment> attachments = interviewSession.generateFilesForUpload();
         for (InterviewAttachment attachment : attachments) {
             InterviewInstanceIdentifier ownerIdentifier = attachment.getOwnerInstanceIdentifier();
             writer.writeStartElement("attachment");
             writer.writeAttribute("filename", attachment.getFileName());
             // Owner attributes are written only when an owner identifier exists; otherwise only
             // the filename is written.
             if(ownerIdentifier != null) {
                 writer.writeAttribute("owner-entity", ownerIdentifier.getEntityId());
                 writer.writeAttribute("owner-entity-instance", ownerIdentifier.getInstanceName());
             }
             // Content is written as Base64 text inside CDATA, so binary bytes stay valid XML.
             writer.writeCData(Base64.encodeToString(attachment.getContent()));
             writer.writeEndElement();
         }
         writer.writeEndElement();
    }
}
