/*
 * Reads session data in the element-per-name form. A child set is list-<entity>, each instance
 * element is named after its entity and carries an id attribute, attributes and relationships are
 * named by their ids, and relationships are wrapped in a relationships element. parse finds
 * global-instance and passes the global instance to parseInstanceContents, which routes each child
 * element by name to parseRelationshipSet, parseEntityList or parseAttribute. Entity lists recurse
 * through parseEntityInstance back into parseInstanceContents. Each child parser reads its own
 * start tag and moves past its end tag, while parseInstanceContents stops at its closing tag and
 * leaves that read to its caller.
 */
package com.oracle.determinations.server.services.assess.v10_2.xml;

import com.oracle.determinations.server.assess.data.AssessData;
import com.oracle.determinations.server.assess.data.AssessEntityInstance;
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

public class SpecificSessionDataParser102 implements SessionDataParser {

    /**
     * global-instance is passed as the closing name; the read after it consumes that closing tag.
     */
    public AssessData parse(final XMLEventReader xr, final AssessAction action) {
        final AssessData data = new AssessData();
        try {
            XmlUtils.findElement("global-instance", xr);
            parseInstanceContents(xr, data.getGlobalEntityInstance(),
                    "global-instance");
            XMLUtilities.getNextSignificantEvent(xr);
        } catch (final XMLStreamException ex) {
            throw new DeterminationsServerParseException(ex.getMessage(), ex);
        }
        return data;
    }

    /**
     * The entity id is the element name less the list- prefix; for example, list-child gives
     * entity id child, and the list ends at the closing list-child tag. The reader must be just
     * before the list's start element, since it is read here and not searched for.
     */
    public static void parseEntityList(final XMLEventReader xr,
            final AssessEntityInstance parent) {
        try {
            XMLEvent event = XMLUtilities.getNextSignificantEvent(xr);

            if (!event.isStartElement()) {
                throw new DeterminationsServerParseException(
                        "expected the start of an entity list");
            }
            final String name = event.asStartElement().getName().getLocalPart();
            if (!name.startsWith("list-")) {
                throw new DeterminationsServerParseException(
                        "expected the start of an entity list but found element '"
                        + name + "'");
            }
            final String entId = name.substring("list-".length());
            // Look-ahead as in parseInstanceContents: each branch reads the event itself.
            event = XMLUtilities.getNextSignificantEvent(xr, true);
            boolean emptyChildList = true;
            while ((!XMLUtilities.isEndEventForTag(event, name))) {
                if (event.isStartElement()) {
                    parseEntityInstance(xr, parent, entId);
                    emptyChildList = false;
                } else {
                    // Any other event inside the list is read and ignored.
                    XMLUtilities.getNextSignificantEvent(xr);
                }
                event = XMLUtilities.getNextSignificantEvent(xr, true);
            }
            // An empty list is what separates "no children of this entity" from an entity the
            // request does not mention.
            if (emptyChildList) {
                parent.setNoKnownChildren(entId);
            }
            // Reads the closing list tag so the caller's loop resumes after the list.
            XMLUtilities.getNextSignificantEvent(xr);
        } catch (final XMLStreamException ex) {
            throw new DeterminationsServerParseException(ex.getMessage(), ex);
        }
    }

    /**
     * The instance element's own name is not checked: whatever element starts here is taken as an
     * instance of entId, and its id attribute keys the new instance under parent in the owning
     * AssessData.
     */
    public static void parseEntityInstance(final XMLEventReader xr,
            final AssessEntityInstance parent, final String entId) {
        try {
            final XMLEvent event = XMLUtilities.getNextSignificantEvent(xr);
            if (!event.isStartElement()) {
                throw new DeterminationsServerParseException(
                        "expected the start of an entity instance");
            }

            final String instId = XMLUtilities.getAttributeValue(event.asStartElement(),
                    XmlConstants.QIdAttr, null);
            if (instId == null) {
                throw new DeterminationsServerParseException(
                        "missing attribute 'id in entity instance for entity '"
                        + entId + "'");
            }
            final AssessEntityInstance inst =
                    parent.getOwner().addEntityInstance(
                    parent.getIdentifier(),
                    entId,
                    instId);

            // entId is the closing name because the instance element is named after its entity;
            // the read that follows consumes that closing tag.
            parseInstanceContents(xr, inst, entId);
            XMLUtilities.getNextSignificantEvent(xr);
        } catch (final XMLStreamException ex) {
            throw new DeterminationsServerParseException(ex.getMessage(), ex);
        }
    }

    /**
     * Requires the next element to be relationships, then reads each nested element as a
     * relationship until the closing relationships tag, which it also consumes.
     */
    public static void parseRelationshipSet(final XMLEventReader xr,
            final AssessEntityInstance inst) {
        /*
         * move past the start tag for relationships
         */
        try {
            XMLEvent event = XMLUtilities.getNextSignificantEvent(xr);
            if (!event.isStartElement()
                || !event.asStartElement().getName().getLocalPart().equals("relationships")) {
                throw new DeterminationsServerParseException(
                        "expected element 'relationships' in entity instance '"
                        + inst.getIdentifier().toString() + "'");
            }
            event = XMLUtilities.getNextSignificantEvent(xr, true);
            while (!XMLUtilities.isEndEventForTag(event, "relationships")) {
                if (event.isStartElement()) {
                    parseRelationship(xr, inst);
                } else {
                    event = XMLUtilities.getNextSignificantEvent(xr);
                }
                event = XMLUtilities.getNextSignificantEvent(xr, true);
            }
            XMLUtilities.getNextSignificantEvent(xr);
        } catch (final XMLStreamException ex) {
            throw new DeterminationsServerParseException(ex.getMessage(), ex);
        }
    }

    /**
     * The relationship id is the element's local name. After parseRelationshipContent, events are
     * read through the closing tag of the same name, leaving the reader just past it.
     */
    public static void parseRelationship(final XMLEventReader xr,
            final AssessEntityInstance inst) {
        try {
            XMLEvent event = XMLUtilities.getNextSignificantEvent(xr);
            if (!event.isStartElement()) {
                throw new DeterminationsServerParseException(
                        "expected relationship start element");
            }
            final StartElement el = event.asStartElement();
            final String relId = el.getName().getLocalPart();
            AssessXmlUtils102.parseRelationshipContent(xr, el, relId, inst);
            event = XMLUtilities.getNextSignificantEvent(xr);
            while (!XMLUtilities.isEndEventForTag(event, relId)) {
                event = XMLUtilities.getNextSignificantEvent(xr);
            }
        } catch (final XMLStreamException ex) {
            throw new DeterminationsServerParseException(ex.getMessage(), ex);
        }
    }

    /**
     * Same shape as parseRelationship: the element name is the attribute id, parseAttributeContent
     * reads the content, and anything left through the matching end tag is discarded.
     */
    public static void parseAttribute(final XMLEventReader xr,
            final AssessEntityInstance inst) {
        try {
            XMLEvent event = XMLUtilities.getNextSignificantEvent(xr);
            if (!event.isStartElement()) {
                throw new DeterminationsServerParseException(
                        "expected attribute start element");
            }
            final String attrId = event.asStartElement().getName().getLocalPart();
            AssessXmlUtils102.parseAttributeContent(xr, event.asStartElement(),
                    attrId, inst);
            event = XMLUtilities.getNextSignificantEvent(xr);
            while (!XMLUtilities.isEndEventForTag(event, attrId)) {
                event = XMLUtilities.getNextSignificantEvent(xr);
            }
        } catch (final XMLStreamException ex) {
            throw new DeterminationsServerParseException(ex.getMessage(), ex);
        }
    }

    /**
     * Routes by element name: relationships and names starting with list- are reserved, and every
     * other start element is read as an attribute. endTagName is global-instance for the global
     * instance and the entity id otherwise; the closing event stops the loop without being read.
     * For example, inside a child element, list-pet opens a child list and age is parsed as an
     * attribute.
     */
    private static void parseInstanceContents(final XMLEventReader xr,
            final AssessEntityInstance inst, final String endTagName) {

        try {
            XMLEvent event = XMLUtilities.getNextSignificantEvent(xr, true);
            while (!XMLUtilities.isEndEventForTag(event, endTagName)) {
                if (event.isStartElement()) {
                    final String name = event.asStartElement().getName().getLocalPart();
                    if (name.equals("relationships")) {
                        parseRelationshipSet(xr, inst);
                    } else if (name.startsWith("list-")) {
                        parseEntityList(xr, inst);
                    } else {
                        // The fallback takes every other name as an attribute, so an attribute
                        // whose id begins with list- or equals relationships cannot be read as an
                        // attribute in this form.
                        parseAttribute(xr, inst);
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
