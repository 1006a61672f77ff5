package com.oracle.determinations.mobile.platform.util;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.exceptions.XDSException;
import com.oracle.determinations.engine.xds.SessionImporter;
import com.oracle.determinations.util.xml.XMLStreamUtils;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads session data in the layout written by MobileSessionExporter into an existing session.
 */
public class MobileSessionImporter extends SessionImporter {
    private MobileSessionImporter() {

    }

    public static void readSessionData(XMLStreamReader reader, Session session) {
        MobileSessionImporter importer = new MobileSessionImporter();
        importer.doReadSessionData(reader, session);
    }

    /**
     * Read the root entity instance element, or rather the content inside.
     */
    protected void doReadSessionData(XMLStreamReader reader, Session session) {
        try {
            Rulebase rb = session.getRulebase();
            XMLWalker parser = new XMLWalker(reader);
            parser.enterRequiredElement("session-data");
            parser.enterRequiredElement("entity");
            String name = parser.getAttribute("id");

            Entity ent = rb.getGlobalEntity();
            // Only the global entity is accepted at the root; any other id fails the import.
            if (!name.equals(ent.getName())) {
                throw new XDSException("The root entity should be the global entity");
            }
            // The root instance has no parent, hence null.
            EntityInstanceData rootData = readEntityInstance(parser, ent, null);
            parser.leaveElement();

            // Now read the attachments
            if(parser.enterElement("attachments")) {
                // Attachments are optional, and their content is skipped rather than added to the
                // session.
                readAttachments(reader);
            }
            parser.leaveElement();

            // The root data is bound to the session's existing global instance, and that instance
            // takes the imported instance id as its name.
            rootData.resolvedInstance = session.getGlobalEntityInstance();
            rootData.resolvedInstance.setName(rootData.instanceId);
            setData(rootData);
        } catch (XMLWalkerException ex) {
            // Both kinds of parse error are rethrown as XDSException with the original as the
            // cause.
            throw new XDSException("Failed to import session: " + ex.getMessage(), ex);
        } catch (XMLStreamException ex) {
            throw new XDSException("Failed to import session: " + ex.getMessage(), ex);
        }
    }

    /**
     * Skip attachment data
     */
    private void readAttachments(XMLStreamReader reader) throws XMLStreamException {
        XMLStreamUtils.skipInnerXML(reader);
    }

}
