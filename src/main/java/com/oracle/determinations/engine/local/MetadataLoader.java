/*
 * Reads rulebase metadata XML with a StAX event reader and attaches it to an already loaded
 * LocalRulebase. The root element must be rulebase-metadata with schema version 2 and a build
 * time, and its children are entities, relationships, folders and a properties list. Entity,
 * attribute and relationship elements only decorate objects that must already exist in the
 * rulebase, and unknown ones are rejected. Folders and the rules inside them become new
 * LocalRuleFolder and LocalRuleMetadata objects returned as a list. Each parse helper is entered
 * just after its start tag and leaves the reader past its end tag, so callers simply move to the
 * next sibling with nextTag.
 */
package com.oracle.determinations.engine.local;

import com.oracle.determinations.util.collections.ArrayMap;
import com.oracle.determinations.util.xml.XMLUtilities;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public final class MetadataLoader {
    /**
     * Names of XML attributes read from metadata elements; getAttributeByName returns null when
     * one of them is absent.
     */
    private static final QName QNAME_ID = QName.valueOf("id");
    private static final QName QNAME_NAME = QName.valueOf("name");

    private static final QName QNAME_SOURCE = QName.valueOf("source");
    private static final QName QNAME_TARGET = QName.valueOf("target");

    private static final QName QNAME_KEY = QName.valueOf("key");

    private static final QName QNAME_RELATIONSHIP_ID = QName.valueOf("relationship-id");
    private static final QName QNAME_REVERSE_RELATIONSHIP_ID = QName
            .valueOf("reverse-relationship-id");

    private static final QName QNAME_CONCLUDES = QName.valueOf("concludes");
    private static final QName QNAME_ENTITY_ID = QName.valueOf("entity-id");

    /**
     * Attribute names on the root element, together with the single schema version this loader
     * accepts.
     */
    public static final QName QNAME_BUILD_TIME = QName.valueOf("build-time");
    public static final QName QNAME_BUILD_NUMBER = QName.valueOf("build-number");
    public static final QName QNAME_SCHEMA_VERSION = QName.valueOf("schema-version");
    public static final QName QNAME_OPM_VERSION = QName.valueOf("opm-version");

    public static final String SCHEMA_VERSION = "2";

    /**
     * Build times carry no zone field and are read in the default time zone: four-digit year,
     * month and day joined by dashes, a literal T, then 24-hour time to the second.
     */
    private static final String BUILD_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private static final int BUFFER_SIZE = 8192;

    private MetadataLoader() {
        // not instantiable
    }

    /**
     * Entry point: disables DTDs and external entities on the factory before parsing, reports XML
     * errors as IOException, and closes the buffered stream, and with it the caller's stream,
     * whether or not parsing succeeds.
     */
    static List loadMetadata(InputStream stream, LocalRulebase rulebase) throws IOException {
        final XMLInputFactory xif = XMLInputFactory.newInstance();
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

        BufferedInputStream bis = new BufferedInputStream(stream, BUFFER_SIZE);
        try {
            XMLEventReader reader = xif.createXMLEventReader(bis);
            return loadMetadata(reader, rulebase);
        } catch (XMLStreamException e) {
            throw new IOException("Caught " + e.getClass() + ": " + e.getMessage());
        } finally {
            try {
                // A failure to close is ignored so it cannot replace the result or the exception
                // from parsing.
                bis.close();
            } catch (IOException e) {
            }
        }
    }

    private static List loadMetadata(final XMLEventReader reader, final LocalRulebase rulebase)
            throws IOException {
        // Every exception is rethrown as IOException carrying its class and message, including the
        // IllegalArgumentException thrown for unknown entities, attributes or relationships and a
        // ParseException from the build time.
        try {
            final ArrayList metadata = new ArrayList();

            // Map top level properties
            Map properties = null;

            // Skip StartDocument event if present
            XMLEvent firstEvent = reader.peek();
            if (firstEvent.isStartDocument()) {
                reader.nextEvent();
            }

            // Runs before the root element is read, after the optional StartDocument event has
            // been consumed.
            StAXUtilities.consumeByteOrderMark(reader);
            StartElement rootEl = StAXUtilities.nextStartTag(reader);

            // Only the local part is compared, so a namespace on the root element does not affect
            // the check.
            if (!rootEl.getName().getLocalPart().equals("rulebase-metadata")) {
                throw new XMLStreamException("Unexpected root element: "
                        + rootEl.getName().getLocalPart());
            }

            // read and use the schema version
            String schemaVersion = XMLUtilities.getAttributeValue(rootEl, QNAME_SCHEMA_VERSION, "");
            // A missing schema-version defaults to the empty string, which fails this check like
            // any value other than 2.
            if (!schemaVersion.equals(SCHEMA_VERSION)) {
                throw new XMLStreamException("Invalid metadata schema version. Expected '"
                        + SCHEMA_VERSION + "' but was '" + schemaVersion + "'.");
            }

            // The build time is required on the root element
            String buildTimeStr = XMLUtilities.getAttributeValue(rootEl, QNAME_BUILD_TIME, null);
            if (buildTimeStr != null) {
                SimpleDateFormat f = new SimpleDateFormat(BUILD_TIME_FORMAT, new DateFormatSymbols(
                        Locale.US));
                // An unparseable build time raises ParseException, which the catch below turns
                // into IOException.
                rulebase.setBuildTime(f.parse(buildTimeStr));
            } else {
                throw new XMLStreamException("No build time specified in metadata");
            }

            String buildNumber = XMLUtilities.getAttributeValue(rootEl, QNAME_BUILD_NUMBER, null);
            if (buildNumber != null) {
                rulebase.setBuildNumber(buildNumber);
            }

            // Unlike the build number, the OPM version is stored even when absent, as null.
            rulebase.setOPMVersion(XMLUtilities.getAttributeValue(rootEl, QNAME_OPM_VERSION, null));

            // Each helper returns with the reader past the child's end tag, so nextTag yields the
            // next child or, at the root's end tag, a non-start event that ends the loop. Only
            // folders are collected, and if several properties lists appear, the last one wins.
            for (XMLEvent event = reader.nextTag(); event.isStartElement(); event = reader.nextTag()) {
                final StartElement element = event.asStartElement();
                final String elementName = element.getName().getLocalPart();

                if ("entity".equals(elementName)) {
                    parseEntity(reader, rulebase, element);
                } else if ("relationship".equals(elementName)) {
                    parseRelationship(reader, rulebase, element);
                } else if ("folder".equals(elementName)) {
                    metadata.add(parseFolder(reader, rulebase, element));
                } else if ("properties-list".equals(elementName)) {
                    properties = parseProperties(reader);
                } else {
                    throw new XMLStreamException(
                            "Unexpected element encountered when parsing Metadata " + elementName);
                }
            }

            // Rulebase properties are set only when a non-empty list was read.
            if (properties != null && !properties.isEmpty()) {
                rulebase.setProperties(properties);
            }
            metadata.trimToSize();
            return metadata;
        } catch (Exception e) {
            throw new IOException("Caught exception " + e.getClass() + ": " + e.getMessage());
        } finally {
            try {
                // Closing the event reader does not close the underlying stream; the entry point
                // closes that separately.
                reader.close();
            } catch (XMLStreamException e) {
                // ignored at this stage
            }
        }
    }

    private static Object parseFolder(final XMLEventReader reader, final LocalRulebase rulebase,
            final StartElement folderElement) throws XMLStreamException {
        final String folderName = folderElement.getAttributeByName(QNAME_NAME).getValue();

        final ArrayList children = new ArrayList();

        Map properties = null;
        // Rules and nested folders are added in document order, and recursion into a nested folder
        // returns after that folder's end tag, so the loop resumes with the next sibling.
        for (XMLEvent event = reader.nextTag(); event.isStartElement(); event = reader.nextTag()) {
            final StartElement element = event.asStartElement();
            final String elementName = element.getName().getLocalPart();

            if ("rule".equals(elementName)) {
                children.add(parseRule(reader, rulebase, element));
            } else if ("folder".equals(elementName)) {
                children.add(parseFolder(reader, rulebase, element));
            } else if ("properties-list".equals(elementName)) {
                properties = parseProperties(reader);
            } else {
                throw new XMLStreamException(
                        "Unexpected element encountered when parsing Metadata " + elementName);
            }
        }

        final LocalRuleFolder folder;
        // A folder with no rules or subfolders uses the name-only constructor, and properties are
        // applied the same way in both branches.
        if (children.isEmpty()) {
            folder = new LocalRuleFolder(folderName);
            if (properties != null && !properties.isEmpty()) {
                folder.setProperties(properties);
            }
        } else {
            children.trimToSize();
            folder = new LocalRuleFolder(folderName, children);
            if (properties != null && !properties.isEmpty()) {
                folder.setProperties(properties);
            }
        }
        return folder;
    }

    private static LocalRuleMetadata parseRule(final XMLEventReader reader,
            final LocalRulebase rulebase, final StartElement rule) throws XMLStreamException {
        final String ruleId = rule.getAttributeByName(QNAME_ID).getValue();
        final String ruleName = rule.getAttributeByName(QNAME_NAME).getValue();
        String concludes = null;
        String entityId = null;
        LocalAttribute concludedAttr = null;

        if (rule.getAttributeByName(QNAME_CONCLUDES) != null) {
            concludes = rule.getAttributeByName(QNAME_CONCLUDES).getValue();
        }
        if (rule.getAttributeByName(QNAME_ENTITY_ID) != null) {
            entityId = rule.getAttributeByName(QNAME_ENTITY_ID).getValue();
        }

        // The concluded attribute is looked up only when both concludes and entity-id are present;
        // otherwise the rule keeps concludes, possibly null, with a null attribute.
        if ((concludes != null) && (entityId != null)) {
            concludedAttr = (LocalAttribute) rulebase.getAttribute(concludes, entityId);
        }
        final LocalRuleMetadata ruleMetadata = new LocalRuleMetadata(ruleId, ruleName, concludes,
                concludedAttr);
        // A rule element holds at most one child. If nextTag returns the rule's own end tag there
        // is nothing more to read; otherwise the properties list is read and nextEndTag moves past
        // the rule's end tag.
        final XMLEvent event = reader.nextTag();
        if (event.isStartElement()) {
            final StartElement element = event.asStartElement();
            final String elementName = element.getName().getLocalPart();
            if ("properties-list".equals(elementName)) {
                final Map properties = parseProperties(reader);
                if (!properties.isEmpty()) {
                    ruleMetadata.setProperties(properties);
                }
            }
            StAXUtilities.nextEndTag(reader);
        }
        return ruleMetadata;
    }

    private static void parseEntity(final XMLEventReader reader, final LocalRulebase rulebase,
            final StartElement entity) throws XMLStreamException {
        final String name = entity.getAttributeByName(QNAME_NAME).getValue();
        final LocalEntity currentEntity = (LocalEntity) rulebase.getEntity(name);

        // Metadata can only decorate entities that already exist in the rulebase, so an unknown
        // name is rejected rather than created.
        if (currentEntity == null) {
            throw new IllegalArgumentException("Unknown entity " + name
                    + " encountered in metadata");
        }
        XMLEvent event;
        Map properties;
        // Loops until the entity's end tag, with each attribute and properties list consuming its
        // own end tags first.
        for (event = reader.nextTag(); event.isStartElement(); event = reader.nextTag()) {
            final StartElement element = event.asStartElement();
            final String elementName = element.getName().getLocalPart();
            if ("attribute".equals(elementName)) {
                parseAttribute(reader, element, currentEntity);
            } else if ("properties-list".equals(elementName)) {
                // parseProperties consumes the closing tag of the list
                properties = parseProperties(reader);
                if (!properties.isEmpty()) {
                    currentEntity.setProperties(properties);
                }
            }
        }
    }

    private static void parseAttribute(final XMLEventReader reader, final StartElement attribute,
            final LocalEntity currentEntity) throws XMLStreamException {
        final String attrName = attribute.getAttributeByName(QNAME_NAME).getValue();
        final LocalAttribute currentAttribute = (LocalAttribute) currentEntity
                .getAttribute(attrName);
        // As with entities, metadata for an attribute the entity lacks is an error.
        if (currentAttribute == null) {
            throw new IllegalArgumentException("Unknown attribute " + attrName + " in entity "
                    + currentEntity.getName() + " encountered in metadata");
        }

        XMLEvent event = reader.nextTag();
        if (event.isStartElement()) {
            final StartElement element = event.asStartElement();
            final String elementName = element.getName().getLocalPart();
            Map properties;
            if ("properties-list".equals(elementName)) {
                properties = parseProperties(reader);
                if (!properties.isEmpty()) {
                    currentAttribute.setProperties(properties);
                }
            }
            StAXUtilities.nextEndTag(reader);
        }
    }

    private static void parseRelationship(final XMLEventReader reader,
            final LocalRulebase rulebase, final StartElement relationship)
            throws XMLStreamException {
        // relationship-id, source and target are required. reverse-relationship-id is optional,
        // and an empty value counts as no reverse relationship.
        final String id = relationship.getAttributeByName(QNAME_RELATIONSHIP_ID).getValue();
        final Attribute reverseAttr = relationship.getAttributeByName(QNAME_REVERSE_RELATIONSHIP_ID);
        final String source = relationship.getAttributeByName(QNAME_SOURCE).getValue();
        final String target = relationship.getAttributeByName(QNAME_TARGET).getValue();
        Map properties;
        String reverseId = null;
        if (reverseAttr != null) {
            reverseId = reverseAttr.getValue();
        }

        final LocalEntity sourceEntity = (LocalEntity) rulebase.getEntity(source);
        final LocalEntity targetEntity = (LocalEntity) rulebase.getEntity(target);

        if (sourceEntity == null) {
            throw new IllegalArgumentException("Null Entity name in relationship " + id);
        }
        if (targetEntity == null) {
            throw new IllegalArgumentException("Null Entity name in relationship " + id);
        }

        // The forward relationship is looked up on the source entity and the reverse one on the
        // target entity, and each must exist.
        LocalRelationship forward = (LocalRelationship) rulebase.getRelationship(id, source);
        LocalRelationship backward = null;

        if (forward == null) {
            throw new IllegalArgumentException("Relationship " + id
                    + " could not be found in entity " + source);
        }

        if ((reverseId != null) && (reverseId.length() > 0)) {
            backward = (LocalRelationship) rulebase.getRelationship(reverseId, target);
            if (backward == null) {
                throw new IllegalArgumentException("Relationship " + reverseId
                        + " could not be found in entity " + target);
            }
        }

        XMLEvent event = reader.nextTag();
        if (event.isStartElement()) {
            final StartElement element = event.asStartElement();
            final String elementName = element.getName().getLocalPart();
            if ("properties-list".equals(elementName)) {
                properties = parseProperties(reader);
                if (!properties.isEmpty()) {
                    // The same map object is handed to both directions, so the forward and reverse
                    // relationships receive identical properties.
                    forward.setProperties(properties);
                    if (backward != null) {
                        backward.setProperties(properties);
                    }
                }
            }
            StAXUtilities.nextEndTag(reader);
        }
    }

    /**
     * Reads property children until the list's end tag, storing each property's text under its key
     * attribute. The result is never null but may be empty, which callers check before storing it.
     */
    private static Map parseProperties(final XMLEventReader reader) throws XMLStreamException {
        final ArrayMap properties = new ArrayMap();
        XMLEvent event = reader.nextTag();
        while (event.isStartElement()) {
            final StartElement element = event.asStartElement();
            final String elementName = element.getName().getLocalPart();
            if ("property".equals(elementName)) {
                final String key = element.getAttributeByName(QNAME_KEY).getValue();
                final String value = StAXUtilities.getTextData(reader);

                properties.put(key, value);
                StAXUtilities.nextEndTag(reader);
            }
            event = reader.nextTag();
        }
        properties.trimToSize();
        return properties;
    }
}
