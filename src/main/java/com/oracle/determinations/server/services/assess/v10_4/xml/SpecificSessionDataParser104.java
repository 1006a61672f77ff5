/*
 * Turns a session-data XML stream, read as StAX events, into an AssessData object by walking the
 * global-instance element recursively. parseInstanceContents sends each child element on by name.
 * "relationships" goes to parseRelationshipSet. Names starting with "list-" go to parseEntityList,
 * which calls parseEntityInstance for each child and recurses back into parseInstanceContents.
 * Everything else goes to parseAttribute, and AssessXmlUtils102 reads attribute and relationship
 * values. Each loop looks at the next event with the two-argument call and lets the called method
 * read that start element itself. Every method except parseInstanceContents consumes its own end
 * tag, and every XMLStreamException is rethrown as DeterminationsServerParseException.
 */
package com.oracle.determinations.server.services.assess.v10_4.xml;

import com.oracle.determinations.server.assess.data.AssessData;
import com.oracle.determinations.server.assess.data.AssessEntityInstance;
import com.oracle.determinations.server.exceptions.DeterminationsServerParseException;
import com.oracle.determinations.server.services.assess.AssessAction;
import com.oracle.determinations.server.services.assess.SessionDataParser;
import com.oracle.determinations.server.services.assess.v10_2.xml.AssessXmlUtils102;
import com.oracle.determinations.server.util.xml.XmlConstants;
import com.oracle.determinations.server.util.xml.XmlUtils;
import com.oracle.determinations.util.xml.XMLUtilities;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class SpecificSessionDataParser104 implements SessionDataParser {

    public SpecificSessionDataParser104() {
    }

    public AssessData parse(XMLEventReader xr, AssessAction action) {
        AssessData data = new AssessData();

        try {
            XmlUtils.findElement("global-instance", xr);
            parseInstanceContents(xr, data.getGlobalEntityInstance(), "global-instance");

            // parseInstanceContents stops at the end tag without consuming it, so it is read here;
            // anything after it is left unread.
            XMLEvent event = XMLUtilities.getNextSignificantEvent(xr); // end global-instance
        } catch (XMLStreamException ex) {
            throw new DeterminationsServerParseException(ex.getMessage(), ex);
        }
        return data;
    }

    public static void parseEntityList(XMLEventReader xr, AssessEntityInstance parent) {
        try {
            XMLEvent event = XMLUtilities.getNextSignificantEvent(xr);
            if (!event.isStartElement()) {
                throw new DeterminationsServerParseException("expected the start of an entity list");
            }
            String name = event.asStartElement().getName().getLocalPart();
            // The entity ID is the rest of the element name, so "list-child" holds instances of
            // entity "child".
            if (!name.startsWith("list-")) {
                throw new DeterminationsServerParseException(
                        "expected the start of an entity list but found element '" + name + "'");
            }
            boolean isInferred = false;
            // The inferred flag is compared case-insensitively, so "TRUE" also counts; an absent
            // attribute means not inferred.
            if (event.asStartElement().getAttributeByName(XmlConstants.QInferredAttr) != null &&
                    event.asStartElement().getAttributeByName(XmlConstants.QInferredAttr).getValue().toLowerCase().equals("true")) {
                isInferred = true;
            }
            if (isInferred) {
                // An inferred list is skipped whole: events are discarded up to the list's end
                // tag, no instances are created, and the list is not marked empty.
                while (!event.isEndElement() || !event.asEndElement().getName().getLocalPart().equals(name)) {
                    event = XMLUtilities.getNextSignificantEvent(xr);
                }
                return;
            }
            String entId = name.substring("list-".length());
            event = XMLUtilities.getNextSignificantEvent(xr, true);
            boolean emptyChildList = true;
            while (!XMLUtilities.isEndEventForTag(event, name)) {
                if (event.isStartElement()) {
                    parseEntityInstance(xr, parent, entId);
                    emptyChildList = false;
                } else {
                    event = XMLUtilities.getNextSignificantEvent(xr);
                }
                event = XMLUtilities.getNextSignificantEvent(xr, true);
            }
            // A list with no child start elements, such as <list-child/>, is recorded as the
            // parent having no known children of that entity.
            if (emptyChildList) {
                parent.setNoKnownChildren(entId);
            }
            // Consumes the closing list element, which the loop only looked at.
            event = XMLUtilities.getNextSignificantEvent(xr); // consumes end list-foo element
        } catch (XMLStreamException ex) {
            throw new DeterminationsServerParseException(ex.getMessage(), ex);
        }
    }

    public static void parseEntityInstance(XMLEventReader xr, AssessEntityInstance parent, String entId) {
        try {
            XMLEvent event = XMLUtilities.getNextSignificantEvent(xr);
            if (!event.isStartElement()) {
                throw new DeterminationsServerParseException("expected the start of an entity instance");
            }
            String instId = XMLUtilities.getAttributeValue(event.asStartElement(), XmlConstants.QIdAttr, null);
            if (instId == null) {
                throw new DeterminationsServerParseException(
                        "missing attribute 'id in entity instance for entity '" + entId + "'");
            }
            // The instance is registered with the parent's owner under the parent's identifier, so
            // nested instances attach to the right parent.
            AssessEntityInstance inst = parent.getOwner().addEntityInstance(parent.getIdentifier(), entId, instId);

            // The instance element's tag must equal the entity ID, since that is the end tag
            // parseInstanceContents waits for, e.g. <list-child><child
            // id="c1">…</child></list-child>.
            parseInstanceContents(xr, inst, entId);

            // pick up the end tag for this instance
            event = XMLUtilities.getNextSignificantEvent(xr);
        } catch (XMLStreamException ex) {
            throw new DeterminationsServerParseException(ex.getMessage(), ex);
        }
    }

    public static void parseRelationshipSet(XMLEventReader xr, AssessEntityInstance inst) {
        try {
            XMLEvent event = XMLUtilities.getNextSignificantEvent(xr);
            // The element must be exactly "relationships"; each child start element inside it is
            // one relationship.
            if (!event.isStartElement() || !event.asStartElement().getName().getLocalPart().equals("relationships")) {
                throw new DeterminationsServerParseException(
                        "expected element 'relationships' in entity instance '" + inst.getIdentifier().toString() +
                                "'");
            }
            event = XMLUtilities.getNextSignificantEvent(xr, true);
            while (!XMLUtilities.isEndEventForTag(event, "relationships")) {
                if (event.isStartElement()) {
                    parseRelationship(xr, inst);
                } else {
                    // ignore non-start elements (comments, whitespace, end tags, etc)
                    event = XMLUtilities.getNextSignificantEvent(xr);
                }
                event = XMLUtilities.getNextSignificantEvent(xr, true);
            }
            // consume </relationships>
            event = XMLUtilities.getNextSignificantEvent(xr);
        } catch (XMLStreamException ex) {
            throw new DeterminationsServerParseException(ex.getMessage(), ex);
        }
    }

    public static void parseRelationship(XMLEventReader xr, AssessEntityInstance inst) {
        try {
            XMLEvent event = XMLUtilities.getNextSignificantEvent(xr);
            if (!event.isStartElement()) {
                throw new DeterminationsServerParseException("expected relationship start element");
            }
            StartElement el = event.asStartElement();
            String relId = el.getName().getLocalPart();
            AssessXmlUtils102.parseRelationshipContent(xr, el, relId, inst);
            // Whatever the shared content parser leaves unread is discarded up to the end tag
            // named by the relationship ID, and that end tag is always consumed here.
            event = XMLUtilities.getNextSignificantEvent(xr);
            while (!XMLUtilities.isEndEventForTag(event, relId)) {
                // skip everything up to the end tag
                event = XMLUtilities.getNextSignificantEvent(xr);
            }
        } catch (XMLStreamException ex) {
            throw new DeterminationsServerParseException(ex.getMessage(), ex);
        }
    }

    public static void parseAttribute(XMLEventReader xr, AssessEntityInstance inst) {
        try {
            XMLEvent event = XMLUtilities.getNextSignificantEvent(xr);
            if (!event.isStartElement()) {
                throw new DeterminationsServerParseException("expected attribute start element");
            }
            // The element name is the attribute ID, and as with relationships, events are consumed
            // through the matching end tag.
            String attrId = event.asStartElement().getName().getLocalPart();
            AssessXmlUtils102.parseAttributeContent(xr, event.asStartElement(), attrId, inst);
            event = XMLUtilities.getNextSignificantEvent(xr);
            while (!XMLUtilities.isEndEventForTag(event, attrId)) {
                // skip everything up to the end tag
                event = XMLUtilities.getNextSignificantEvent(xr);
            }
        } catch (XMLStreamException ex) {
            throw new DeterminationsServerParseException(ex.getMessage(), ex);
        }
    }

    /**
     * Returns at the end tag named endTagName without consuming it, leaving that to the caller;
     * for entity instances this name is the entity ID, for the global instance it is
     * "global-instance".
     */
    public static void parseInstanceContents(XMLEventReader xr, AssessEntityInstance inst, String endTagName) {
        // parse instance contents, returns when it sees the matching end tag
        try {
            XMLEvent event = XMLUtilities.getNextSignificantEvent(xr, true);
            while (!XMLUtilities.isEndEventForTag(event, endTagName)) {
                if (event.isStartElement()) {
                    String name = event.asStartElement().getName().getLocalPart();
                    // Only an exact "relationships" goes to the relationship parser; after that,
                    // any "list-" prefix means a list, so attribute element names cannot start
                    // with that prefix.
                    if (name.equals("relationships")) {
                        parseRelationshipSet(xr, inst); // this will pick up the end relationship tag
                    } else if (name.startsWith("list-")) {
                        parseEntityList(xr, inst); // this will pick up the end list-foo tag
                    } else {
                        parseAttribute(xr, inst); // this will pick up the end foo tag
                    }
                } else {
                    // ignore anything else
                    event = XMLUtilities.getNextSignificantEvent(xr);
                }
                event = XMLUtilities.getNextSignificantEvent(xr, true);
            }
        } catch (XMLStreamException ex) {
            throw new DeterminationsServerParseException(ex.getMessage(), ex);
        }
    }
}
