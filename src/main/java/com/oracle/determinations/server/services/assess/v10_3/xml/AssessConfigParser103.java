/*
 * Reads the Assess service configuration from a StAX event reader into an AssessConfig. parse
 * first checks that the stream starts with a config element. It then takes up to five optional
 * boolean flag elements and an optional outcome block, in a fixed order. The outcome block is
 * handed down through parseOutcomeElement, parseEntityTypeOutcomes and parseAssessOutcome, which
 * build one list of attribute and relationship outcomes per entity id. All errors surface as
 * DeterminationsServerParseException, mostly built by handleUnexpectedEvent. Element names are
 * matched by local name only, so namespaces are ignored throughout.
 */
package com.oracle.determinations.server.services.assess.v10_3.xml;

import com.oracle.determinations.server.assess.AssessConfig;
import com.oracle.determinations.server.assess.data.AssessOutcome;
import com.oracle.determinations.server.assess.data.AttributeOutcome;
import com.oracle.determinations.server.assess.data.OutcomeStyle;
import com.oracle.determinations.server.assess.data.RelationshipOutcome;
import com.oracle.determinations.server.exceptions.DeterminationsServerParseException;
import com.oracle.determinations.server.services.assess.AssessConfigParser;
import com.oracle.determinations.server.util.format.AttributeValueFormatUtils;
import com.oracle.determinations.server.util.xml.XmlConstants;
import com.oracle.determinations.server.util.xml.XmlUtils;
import com.oracle.determinations.util.xml.XMLUtilities;

import java.util.ArrayList;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.log4j.Logger;

/**
 * Parser for the Assess service configuration.
 */
public class AssessConfigParser103 implements AssessConfigParser {
  /**
   * Only used to log each entity id at debug level.
   */
  private static final Logger logger = Logger.getLogger(AssessConfigParser103.class);

  @Override
  public AssessConfig parse(XMLEventReader reader) {
    // A fresh config is built on every call, so the parser holds no per-request state.
    final AssessConfig config = new AssessConfig();
    // Irrelevant attributes are shown when unknown unless configured otherwise
    config.setShowIrrelevantIfUnknown(true);
    // Any XMLStreamException from the reader is wrapped, so callers only see the server's parse
    // exception.
    try {
      XMLEvent event = null;
      if (hasAssessConfig(reader)) {
        // Steps the reader past one event so that the following significant event is the first
        // child of config rather than config itself.
        reader.next();
        // From here on, event always holds the next unconsumed sibling. Each optional block below
        // consumes its element and leaves event on whatever follows. The order of the blocks
        // therefore fixes the order the children must appear in. For example, show-events followed
        // by show-silent consumes show-events, then reaches the final check with show-silent and
        // throws "unexpected start element show-silent".
        event = XMLUtilities.getNextSignificantEvent(reader);

        // <show-silent/>?
        if (event.isStartElement() && "show-silent".equals(event.asStartElement().getName().getLocalPart())) {
          // getBoolean re-checks the name, which always matches here, and reads the element text.
          // An empty element fails there because the next event is the end tag, not characters.
          config.setShowSilent(getBoolean(reader, event.asStartElement(), "show-silent"));
          event = XMLUtilities.getNextSignificantEvent(reader);
          // After the text, the next significant event must close this same element; a nested
          // element or extra content throws.
          if (event.isEndElement() && "show-silent".equals(event.asEndElement().getName().getLocalPart())) {
            event = XMLUtilities.getNextSignificantEvent(reader);
          } else {
            throw handleUnexpectedEvent(event);
          }
        }

        // <show-invisible/>?
        if (event.isStartElement() && "show-invisible".equals(event.asStartElement().getName().getLocalPart())) {
          config.setShowInvisible(getBoolean(reader, event.asStartElement(), "show-invisible"));
          event = XMLUtilities.getNextSignificantEvent(reader);
          if (event.isEndElement() && "show-invisible".equals(event.asEndElement().getName().getLocalPart())) {
            event = XMLUtilities.getNextSignificantEvent(reader);
          } else {
            throw handleUnexpectedEvent(event);
          }
        }

        // <show-properties/>?
        if (event.isStartElement() && "show-properties".equals(event.asStartElement().getName().getLocalPart())) {
          config.setShowProperties(getBoolean(reader, event.asStartElement(), "show-properties"));
          event = XMLUtilities.getNextSignificantEvent(reader);
          if (event.isEndElement() && "show-properties".equals(event.asEndElement().getName().getLocalPart())) {
            event = XMLUtilities.getNextSignificantEvent(reader);
          } else {
            throw handleUnexpectedEvent(event);
          }
        }

        // <show-events/>?
        if (event.isStartElement() && "show-events".equals(event.asStartElement().getName().getLocalPart())) {
          config.setShowEvents(getBoolean(reader, event.asStartElement(), "show-events"));
          event = XMLUtilities.getNextSignificantEvent(reader);
          if (event.isEndElement() && "show-events".equals(event.asEndElement().getName().getLocalPart())) {
            event = XMLUtilities.getNextSignificantEvent(reader);
          } else {
            throw handleUnexpectedEvent(event);
          }
        }

        // <resolve-indecision-relationships/>?
        if (event.isStartElement()
            && "resolve-indecision-relationships".equals(event.asStartElement().getName().getLocalPart())) {
          config.setResolveRelationships(getBoolean(reader, event.asStartElement(),
              "resolve-indecision-relationships"));
          event = XMLUtilities.getNextSignificantEvent(reader);
          if (event.isEndElement()
              && "resolve-indecision-relationships".equals(event.asEndElement().getName().getLocalPart())) {
            event = XMLUtilities.getNextSignificantEvent(reader);
          } else {
            throw handleUnexpectedEvent(event);
          }
        }

        // <outcome>?
        if (event.isStartElement() && "outcome".equals(event.asStartElement().getName().getLocalPart())) {
          // The outcome start element is still in event and has not been re-read;
          // parseOutcomeElement looks ahead from here on its own.
          parseOutcomeElement(reader, config);

          // Whatever parseOutcomeElement left in the stream, the next significant event must close
          // outcome.
          event = XMLUtilities.getNextSignificantEvent(reader);
          if (event.isEndElement() && "outcome".equals(event.asEndElement().getName().getLocalPart())) {
            event = XMLUtilities.getNextSignificantEvent(reader);
          } else {
            throw handleUnexpectedEvent(event);
          }
        }

        // Only the config end tag may follow the optional children. An unknown element, stray text
        // or a null event at end of stream all throw here.
        if (!(event.isEndElement() && "config".equals(event.asEndElement().getName().getLocalPart()))) {
          throw handleUnexpectedEvent(event);
        }
      }
      // If the stream did not start with config, the defaults are returned, with only
      // showIrrelevantIfUnknown set.
      return config;
    } catch (XMLStreamException e) {
      throw new DeterminationsServerParseException("Error parsing config", e);
    }
  }

  /**
   * Parse the outcome element and update the assess config object with the contents
   * 
   * @param xmlEventReader
   * @param config the {@link AssessConfig} object to be updated with the assess outcome elements that this method
   * parses
   */
  private void parseOutcomeElement(XMLEventReader xmlEventReader, AssessConfig config) {

    try {
      // The loop accepts only entity children; text, any other element, or a null event produces a
      // parse exception.
      XMLEvent event = XMLUtilities.getNextSignificantEvent(xmlEventReader, true);

      while (!XMLUtilities.isEndEventForTag(event, "outcome")) {

        if (event != null && XMLUtilities.isStartEventForTag(event, "entity")) {
          // parseEntityTypeOutcomes locates the entity start itself through findElement and reads
          // up to that entity's end tag.
          parseEntityTypeOutcomes(xmlEventReader, config);
          event = XMLUtilities.getNextSignificantEvent(xmlEventReader, true);
        } else {
          throw handleUnexpectedEvent(event);
        }
      }
    } catch (XMLStreamException xse) {
      // Keeps the stream exception's own message instead of the generic one used by parse.
      throw new DeterminationsServerParseException(xse.getMessage(), xse);
    }
  }

  /**
   * Parse the entity element within the outcome element and update the assess config object that is associated with
   * this assess report. This method parses the entity element by scanning to subsequent child elements these being
   * attribute-outcome and relationship-outcome. Once the method has parsed all these elements it updates the assess
   * config object with the contents of these elements.
   * 
   * @param xmlEventReader
   * @param config the {@link AssessConfig} object to be updated with the assess outcome elements that this method
   * parses
   */
  private void parseEntityTypeOutcomes(XMLEventReader xmlEventReader, AssessConfig config) {
    // <entity id="person">
    XMLEvent event = XmlUtils.findElement("entity", xmlEventReader);

    // The entity id is required. It becomes the key under which this entity's outcome list is
    // stored in the config.
    String entityID = XMLUtilities.getAttributeValue(event.asStartElement(), XmlConstants.QIdAttr, null);
    logger.debug("ID [" + event.asStartElement().getAttributeByName(XmlConstants.QIdAttr) + "]");

    if (entityID == null) {
      throw new DeterminationsServerParseException("Expected attribute '" + XmlConstants.QIdAttr
          + "' for entity element specified in assess config.");
    }

    try {
      final ArrayList outcomeList = new ArrayList();

      // Walks every event from the entity start to its end tag. Children other than
      // attribute-outcome and relationship-outcome are skipped silently, unlike the strict checks
      // in parse.
      for (; !XMLUtilities.isEndEventForTag(event, "entity"); event = XMLUtilities
          .getNextSignificantEvent(xmlEventReader)) {

        if ((event.isStartElement()) && ((event.asStartElement().getName().getLocalPart().equals("attribute-outcome"))
            || (event.asStartElement().getName().getLocalPart().equals("relationship-outcome")))) {

          StartElement outcomeAttrStartElement = event.asStartElement();
          parseAssessOutcome(outcomeAttrStartElement, outcomeList);
        }
      }

      // The list is added even when empty, for example for an entity element with no outcome
      // children.
      config.addAssessOutcomesForEntity(entityID, outcomeList);

    } catch (XMLStreamException e) {
      throw new DeterminationsServerParseException("Error parsing config", e);
    }

  }

  /**
   * Parse the associated parts of the outcome object 'dirty' attributes and relationship attributes
   * 
   * @param assessOutcomeStartEl the child elements of the 'entity' element within the 'outcome' element. These should
   * be the attribute-outcome or the relationship-outcome elements associated with the entity relating to the assess
   * config object.
   * @param outcomeList the outcome list associated with the assess config object
   */
  private void parseAssessOutcome(StartElement assessOutcomeStartEl, ArrayList outcomeList) {

    // <outcome attribute-id="age" assess-output-style="always" />
    String attrId = XMLUtilities.getAttributeValue(assessOutcomeStartEl, XmlConstants.QIdAttr, null);
    // Each outcome needs an id attribute; without one the whole parse fails.
    if (attrId == null) {
      throw new DeterminationsServerParseException("Expected attribute '" + XmlConstants.QIdAttr
          + "' for assess outcome.");
    }

    String outStyle = XMLUtilities.getAttributeValue(assessOutcomeStartEl, XmlConstants.QOutcomeStyleAttr, null);

    // A "known-outcome-style" attribute takes precedence over the single outcome style
    String knownStyle = XMLUtilities.getAttributeValue(assessOutcomeStartEl, XmlConstants.QKnownOutcomeStyleAttr, null);

    AssessOutcome outcome = null;

    // At least one of the two style attributes must be present. When both are, only the
    // known/unknown pair is used and the single style is ignored.
    if ((outStyle == null) && (knownStyle == null)) {
      throw new DeterminationsServerParseException("No outcome style specified for attribute '" + attrId + "'.");
    }

    // The split form needs both attributes. For example, known-outcome-style="always" without
    // unknown-outcome-style throws here.
    if (knownStyle != null) {

      String unknownStyle = XMLUtilities.getAttributeValue(assessOutcomeStartEl, XmlConstants.QUnknownOutcomeStyleAttr,
          null);
      if (unknownStyle == null) {
        throw new DeterminationsServerParseException("Expected attribute 'unknown-outcome-style' for attribute outcome '"
            + attrId + "'.");
      }

      // OutcomeStyle.fromString rejects unrecognised text with IllegalArgumentException. That is
      // turned into a parse exception naming the attribute id, and the original cause is dropped.
      try {
        if ("attribute-outcome".equals(assessOutcomeStartEl.getName().getLocalPart())) {
          outcome = new AttributeOutcome(attrId, OutcomeStyle.fromString(knownStyle), OutcomeStyle
              .fromString(unknownStyle));
        } else if ("relationship-outcome".equals(assessOutcomeStartEl.getName().getLocalPart())) {
          outcome = new RelationshipOutcome(attrId, OutcomeStyle.fromString(knownStyle), OutcomeStyle
              .fromString(unknownStyle));
        }
      } catch (IllegalArgumentException ex) {
        throw new DeterminationsServerParseException("Invalid outcome style specified for attribute '" + attrId + "'.");
      }

    } else {
      try {
        if ("attribute-outcome".equals(assessOutcomeStartEl.getName().getLocalPart())) {
          outcome = new AttributeOutcome(attrId, OutcomeStyle.fromString(outStyle));
        } else if ("relationship-outcome".equals(assessOutcomeStartEl.getName().getLocalPart())) {
          outcome = new RelationshipOutcome(attrId, OutcomeStyle.fromString(outStyle));
        }
      } catch (IllegalArgumentException ex) {
        throw new DeterminationsServerParseException("Invalid outcome style specified for attribute '" + attrId + "'.");
      }
    }

    // outcome stays null only for an element name other than the two outcome kinds. The only
    // caller in this class passes just those two names, so an outcome is added for each of them.
    if (outcome != null) {
      outcomeList.add(outcome);
    }
  }

  /**
   * Builds but does not throw the exception, so each caller writes "throw
   * handleUnexpectedEvent(...)". That keeps the compiler aware that control stops there. A null
   * event is reported as an unexpected end of the XML.
   */
  private DeterminationsServerParseException handleUnexpectedEvent(XMLEvent event) {
    if (event == null) {
      return new DeterminationsServerParseException("unexpected end of  XML");
    } else if (event.isCharacters()) {
      String data = event.asCharacters().getData();
      return new DeterminationsServerParseException("unexpected charactrers " + data);
    } else if (event.isStartElement()) {
      String elementName = event.asStartElement().getName().getLocalPart();
      return new DeterminationsServerParseException("unexpected start element " + elementName);
    } else if (event.isEndElement()) {
      String elementName = event.asEndElement().getName().getLocalPart();
      return new DeterminationsServerParseException("unexpected end element " + elementName);
    }
    return new DeterminationsServerParseException("unexpected event " + event);
  }

  /**
   * Guards against being called for the wrong element. A mismatch is reported as an unexpected
   * start element.
   */
  private boolean getBoolean(XMLEventReader reader, StartElement startElement, String elementName)
      throws DeterminationsServerParseException, XMLStreamException {
    String name = startElement.getName().getLocalPart();

    if (elementName.equals(name)) {
      return getNextAsBoolean(reader);
    } else {
      throw handleUnexpectedEvent(startElement);
    }
  }

  /**
   * Gets the next character element as a boolean value.
   * 
   * @param reader
   * @return the parsed boolean value
   * @throws DeterminationsServerParseException
   * @throws XMLStreamException
   */
  private boolean getNextAsBoolean(XMLEventReader reader) throws DeterminationsServerParseException,
      XMLStreamException {
    // The first significant event after the start tag must be text. getAllCharacters then gathers
    // the element's full character content before conversion.
    XMLEvent event = XMLUtilities.getNextSignificantEvent(reader);
    if (event != null && event.isCharacters()) {
      String data = XMLUtilities.getAllCharacters(reader, event);
      Boolean b;
      try {
        // AttributeValueFormatUtils does the conversion and its result is cast to Boolean. Text it
        // rejects with IllegalArgumentException is reported as "value ... was not a boolean".
        b = (Boolean) AttributeValueFormatUtils.fromXmlString((byte) 1, data, null);
        return b.booleanValue();
      } catch (IllegalArgumentException e) {
        throw new DeterminationsServerParseException("value " + data + " was not a boolean");
      }
    } else {
      throw handleUnexpectedEvent(event);
    }
  }

  private boolean hasAssessConfig(XMLEventReader reader) throws XMLStreamException {
    // True only when the first significant event is a start element whose local name is config.
    // Any other first event, or an empty stream, makes parse return the default config.
    XMLEvent event = XMLUtilities.getNextSignificantEvent(reader, true);
    return event != null && event.isStartElement() && "config".equals(event.asStartElement().getName().getLocalPart());
  }

}
