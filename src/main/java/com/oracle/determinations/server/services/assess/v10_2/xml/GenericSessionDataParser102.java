/*
 * Reads an assess request's session data, in the form where entity, instance, attribute and
 * relationship elements carry their identifiers in an id attribute, into a new AssessData. parse
 * locates global-instance and hands the global instance to parseInstanceContents. That method
 * passes each child element to parseEntityList, parseAttribute or parseRelationship. Entity lists
 * recurse through parseEntityInstance back into parseInstanceContents, so the nesting follows the
 * document. The methods share only the reader position: each child parser reads past its own end
 * tag, while parseInstanceContents stops at its closing tag and leaves that read to its caller.
 */
package com.oracle.determinations.server.services.assess.v10_2.xml;

import com.oracle.determinations.server.assess.data.AssessData;
import com.oracle.determinations.server.assess.data.AssessEntityInstance;
import com.oracle.determinations.server.assess.data.AssessEntityInstanceIdentifier;
import com.oracle.determinations.server.exceptions.DeterminationsServerParseException;
import com.oracle.determinations.server.services.assess.AssessAction;
import com.oracle.determinations.server.services.assess.SessionDataParser;
import com.oracle.determinations.server.util.xml.XmlConstants;
import com.oracle.determinations.server.util.xml.XmlUtils;
import com.oracle.determinations.util.xml.XMLUtilities;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class GenericSessionDataParser102 implements SessionDataParser {

    /**
     * The reader may be anywhere before global-instance, since findElement is used to reach it;
     * the data is returned only after the whole global instance has been read.
     */
    public AssessData parse(final XMLEventReader xr, final AssessAction action) {
        final AssessData data = new AssessData();
        try {
            XmlUtils.findElement("global-instance", xr);
            parseInstanceContents(xr, data.getGlobalEntityInstance());
            // parseInstanceContents stops at the closing global-instance event without reading it,
            // so this read moves past it.
            XMLUtilities.getNextSignificantEvent(xr);
        } catch (final XMLStreamException ex) {
            // Stream errors are rethrown as the server's parse exception with the original as
            // cause; every method here wraps them the same way.
            throw new DeterminationsServerParseException(ex.getMessage(), ex);
        }
        return data;
    }

    /**
     * Reads one entity element, whose id names the child entity, and adds each nested instance
     * under parent. An entity element with no instances still carries meaning: parent is then
     * marked as having no known children of that entity, which differs from the entity being
     * absent from the request.
     */
    public static void parseEntityList(final XMLEventReader xr,
            final AssessEntityInstance parent) {

        StartElement el = XmlUtils.findElement("entity", xr);
        final String entId = XMLUtilities.getAttributeValue(el,
                XmlConstants.QIdAttr, null);
        // Without the id the child instances could not be keyed, so parsing stops; the message
        // names the parent instance to locate the problem.
        if (entId == null) {
            throw new DeterminationsServerParseException(
                    "missing 'id' attribute for 'entity' element in instance '"
                    + parent.getIdentifier().toString() + "'");
        }

        try {
            // The two-argument call serves as a look-ahead here: both branches read the event
            // themselves, parseEntityInstance through findElement and the else branch directly.
            XMLEvent event = XMLUtilities.getNextSignificantEvent(xr, true);
            boolean hasInstances = false;
            while ((!XMLUtilities.isEndEventForTag(event, "entity"))) {
                if (event.isStartElement()) {
                    parseEntityInstance(xr, parent, entId);
                    hasInstances = true;
                } else {
                    // Any other event before the closing entity tag is read and ignored.
                    XMLUtilities.getNextSignificantEvent(xr);
                }
                event = XMLUtilities.getNextSignificantEvent(xr, true);
            }
            // For example, an entity element with id child and no instance elements leaves
            // hasInstances false and records that parent has no known children of entity child.
            if (!hasInstances) {
                parent.setNoKnownChildren(entId);
            }
            // Reads the closing entity tag that ended the loop, so the caller's loop resumes after
            // this element.
            XMLUtilities.getNextSignificantEvent(xr);
        } catch (final XMLStreamException ex) {
            throw new DeterminationsServerParseException(ex.getMessage(), ex);
        }
    }

    /**
     * Creates the instance through parent's owning AssessData, keyed by parent's identifier, the
     * entity id and the instance id, then fills it from the element's contents.
     */
    public static void parseEntityInstance(final XMLEventReader xr,
            final AssessEntityInstance parent, final String entId) {

        StartElement el = XmlUtils.findElement("instance", xr);
        final String instId = XMLUtilities.getAttributeValue(el,
                XmlConstants.QIdAttr, null);
        if (instId == null) {
            throw new DeterminationsServerParseException(
                    "missing 'id' attribute for 'instance' element in instance '"
                    + parent.getIdentifier().toString() + "'");
        }
        final AssessEntityInstance inst = parent.getOwner().addEntityInstance(
                parent.getIdentifier(), entId, instId);

        parseInstanceContents(xr, inst);

        try {
            // Reads the closing instance tag that parseInstanceContents leaves unread.
            XMLUtilities.getNextSignificantEvent(xr);
        } catch (final XMLStreamException ex) {
            throw new DeterminationsServerParseException(ex.getMessage(), ex);
        }
    }

    /**
     * Value parsing is handed to AssessXmlUtils102.parseAttributeContent with the start element
     * and id. Afterwards events are read up to and including the closing attribute tag, so the
     * reader ends just past this element.
     */
    public static void parseAttribute(final XMLEventReader xr,
            final AssessEntityInstance inst) {

        StartElement el = XmlUtils.findElement("attribute", xr);
        final String attrId = XMLUtilities.getAttributeValue(el,
                XmlConstants.QIdAttr, null);
        if (attrId == null) {
            throw new DeterminationsServerParseException(
                    "missing 'id' attribute for 'attribute' element in instance '"
                    + inst.getIdentifier().toString() + "'");
        }

        AssessXmlUtils102.parseAttributeContent(xr, el, attrId, inst);
        try {
            // Whatever remains inside the element after the content parser returns is skipped
            // here.
            XMLEvent event = XMLUtilities.getNextSignificantEvent(xr);
            while (!XMLUtilities.isEndEventForTag(event, "attribute")) {
                event = XMLUtilities.getNextSignificantEvent(xr);
            }
        } catch (final XMLStreamException ex) {
            throw new DeterminationsServerParseException(ex.getMessage(), ex);
        }
    }

    /**
     * Same shape as parseAttribute: parseRelationshipContent reads the content, then the reader
     * moves through the closing relationship tag.
     */
    public static void parseRelationship(final XMLEventReader xr,
            final AssessEntityInstance inst) {

        StartElement el = XmlUtils.findElement("relationship", xr);
        final String relId = XMLUtilities.getAttributeValue(el,
                XmlConstants.QIdAttr, null);
        if (relId == null) {
            throw new DeterminationsServerParseException(
                    "missing 'id' attribute for 'relationship' element in instance '"
                    + inst.getIdentifier().toString() + "'");
        }

        AssessXmlUtils102.parseRelationshipContent(xr, el, relId, inst);
        try {
            XMLEvent event = XMLUtilities.getNextSignificantEvent(xr);
            while (!XMLUtilities.isEndEventForTag(event, "relationship")) {
                event = XMLUtilities.getNextSignificantEvent(xr);
            }
        } catch (final XMLStreamException ex) {
            throw new DeterminationsServerParseException(ex.getMessage(), ex);
        }
    }

    /**
     * Passes each child element of an instance to its parser until the instance's closing tag,
     * which stays unread for the caller. The global instance closes with global-instance and every
     * other instance with instance, so the closing name is chosen from the identifier; for
     * example, the instance built for an instance element with id c1 stops at its closing instance
     * tag.
     */
    private static void parseInstanceContents(final XMLEventReader xr,
            final AssessEntityInstance inst) {

        final String endEl = inst.getIdentifier().equals(
                AssessEntityInstanceIdentifier.GLOBAL_IDENTIFIER) ? "global-instance"
                : "instance";
        try {
            XMLEvent event = XMLUtilities.getNextSignificantEvent(xr, true);
            while (!XMLUtilities.isEndEventForTag(event, endEl)) {
                if (event.isStartElement()) {
                    final String name = event.asStartElement().getName().getLocalPart();
                    if (name.equals("entity")) {
                        parseEntityList(xr, inst);
                    } else if (name.equals("attribute")) {
                        parseAttribute(xr, inst);
                    } else if (name.equals("relationship")) {
                        parseRelationship(xr, inst);
                    } else {
                        // An unrecognised child element ends the parse instead of being skipped,
                        // so only entity, attribute and relationship are accepted inside an
                        // instance.
                        throw new DeterminationsServerParseException(
                                "unexpected tag '" + name + "' in entity instance '"
                                + inst.getIdentifier().toString() + "'");
                    }
                } else {
                    XMLUtilities.getNextSignificantEvent(xr);
                }
                event = XMLUtilities.getNextSignificantEvent(xr, true);
            }
        } catch (final XMLStreamException ex) {
            throw new DeterminationsServerParseException(ex.getMessage(), ex);
        }
    }
}
