package com.oracle.determinations.mobile.platform.util;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.xds.DefaultExportFilter;
import com.oracle.determinations.engine.xds.SessionExportFilter;
import com.oracle.determinations.engine.xds.SessionExporter;
import com.oracle.determinations.engine.xds.VerboseExportFilter;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.util.Base64;

import java.util.List;

import javax.xml.stream.XMLStreamException;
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
        writer.writeStartDocument();
        writer.writeStartElement("session-data");
        Session session = interviewSession.getRuleSession();
        EntityInstance globalEI = session.getGlobalEntityInstance();
        Entity global = globalEI.getEntity();
        // The global entity is wrapped in an entity element whose id is its name.
        // MobileSessionImporter rejects any root id other than the rulebase's global entity.
        writer.writeStartElement("entity");
        writer.writeAttribute("id", global.getName());

        SessionExporter.writeEntityInstance(writer, global, globalEI, m_Filter, true);

        writer.writeEndElement();

        // Write attachments if required
        if(m_OutputAttachments) {
            // Attachments come after the entity element and inside session-data, the order
            // MobileSessionImporter reads them in.
            writeAttachments(writer, interviewSession);
        }

        writer.writeEndElement(); // session-data
        writer.writeEndDocument();
        writer.flush();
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
