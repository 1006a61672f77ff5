package com.oracle.determinations.server.services.interview.screens;

import com.oracle.determinations.server.exceptions.DeterminationsServerParseException;
import com.oracle.determinations.server.services.assess.v10_0.xml.AssessXmlUtils10;
import com.oracle.determinations.server.util.xml.XmlConstants;
import com.oracle.determinations.util.xml.XMLUtilities;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Utility class for constructing a ScreenUpdateData object from an XML stream.
 */
public final class ScreenReader
{
  private ScreenReader()
  {
   // empty constructor 
  }
  
  /**
   * Read a screen update, including its controls, from the XML event stream.
   * @param reader The XML event stream to read the screen from.
   * @return The screen update data read.
   * @throws XMLStreamException If an error occurs reading the XML.
   */
  public static ScreenUpdateData readScreen( final XMLEventReader reader) 
      throws XMLStreamException
  {
    if( reader == null) {
      throw new IllegalArgumentException( "reader cannot be null");
    }
    
    ScreenUpdateData screenData = new ScreenUpdateData();
    
    // The first significant event must open the screen element; anything else before it is a parse
    // error.
    XMLEvent tagContents = XMLUtilities.getNextSignificantEvent( reader, false);
    if( !XMLUtilities.isStartEventForTag( tagContents, "screen")) {
      throw new DeterminationsServerParseException( "Expected screen element");
    }
    
    StartElement screenElem = tagContents.asStartElement();
    
    Attribute idAttr = screenElem.getAttributeByName( XmlConstants.QIdAttr);
    if( idAttr == null) {
      throw new DeterminationsServerParseException( "Expecting id attribute for screen element");
    }
    screenData.setId( idAttr.getValue());
    
    XMLEvent event = null;
    // Each child start tag is either skipped or handed to readControl, which reads through its end
    // tag. The next event seen here is therefore a sibling or the screen end tag.
    while( reader.hasNext() ) {
      event = XMLUtilities.getNextSignificantEvent( reader);
      if( event.isStartElement()) {
        // Only the list's start tag is passed over. Elements nested in it still come back through
        // this loop and reach readControl, which skips them to their end tag unless their name is
        // a control type.
        if( XMLUtilities.isStartEventForTag( event.asStartElement(), "error-list") ||
            XMLUtilities.isStartEventForTag( event.asStartElement(), "warning-list")) {
          continue;
        }
        readControl( reader, event.asStartElement(), screenData);
      }   
      else if( XMLUtilities.isEndEventForTag( event, "screen")) {
        break;
      }
    }
    
    // The loop also stops when the stream runs out; this check tells that case apart from a
    // properly closed screen element.
    if( !XMLUtilities.isEndEventForTag( event, "screen")) {
      throw new DeterminationsServerParseException( "Expecting end tag for screen element");
    }
              
    return screenData;
  }
  
  
  /**
   * Read a control (normally a value attribute control or containment relationship)
   * from the stream, adding it to the container supplied. 
   * @param reader The XML event stream to read the control from.
   * @param controlElem Start element for the control.
   * @param container Container to add the control to.
   * @throws XMLStreamException If an error occurs reading the control or adding it to 
   * the container.
   */
  private static void readControl( final XMLEventReader reader,
                                   final StartElement controlElem,
                                   final ControlUpdateDataContainer container)
      throws XMLStreamException
  { 
    // Tag names are matched ignoring case, here and in readAttributeValueControl. The two lists
    // must stay in step, or a tag accepted here hits the unrecognised-type error there.
    final String controlName = controlElem.getName().getLocalPart();
    // check for an attribute input control
    if( controlName.equalsIgnoreCase( "text-control") ||
        controlName.equalsIgnoreCase( "date-control") ||
        controlName.equalsIgnoreCase( "datetime-control") ||
        controlName.equalsIgnoreCase( "currency-control") ||
        controlName.equalsIgnoreCase( "boolean-control") ||
        controlName.equalsIgnoreCase( "number-control") ||
        controlName.equalsIgnoreCase( "time-of-day-control")) {
      readAttributeValueControl( reader, controlElem, container); 
    }
    else if( controlName.equalsIgnoreCase( "containment-relationship-control")) {
      readContainmentRelationshipControl( reader, controlElem, container);
    }
    else if( controlName.equalsIgnoreCase( "reference-relationship-control")) {
      readReferenceRelationshipControl( reader, controlElem, container);
    }
    else {
      // unknown control type so process until the end tag for this is reached, ignoring
      // any contents
      XMLEvent event = controlElem;
      // Any child controls inside an unknown element are dropped, not read.
      while( ! XMLUtilities.isEndEventForTag( event, controlElem.getName().getLocalPart())) {
        event = XMLUtilities.getNextSignificantEvent( reader);
      }
    }
  }
  
  /**
   * Read a value control for an attribute (i.e. not a control for an entire relationship) 
   * in a screen, adding it to the container supplied.
   * @param reader The XML event stream to read the control from.
   * @param controlElem Start element for the control. 
   * @param container Container to add the control to.
   * @throws XMLStreamException If an error occurs reading the control, or adding it to 
   * the container.
   */
  private static void readAttributeValueControl( final XMLEventReader reader,
                                                 final StartElement controlElem, 
                                                 final ControlUpdateDataContainer container) 
      throws XMLStreamException
  {
    final String controlTagName = controlElem.getName().getLocalPart();
    AttributeInputControlUpdateData attrInputData = new AttributeInputControlUpdateData();

    final String attributeId = 
        readXMLAttributeValue( controlElem, XmlConstants.QAttrIdAttr);
    attrInputData.setAttributeId( attributeId);
    
    // Each tag maps to a distinct single-bit byte value. -128 is the byte with only the top bit
    // set, since 128 does not fit in a signed byte.
    final byte controlType;
    if( controlTagName.equalsIgnoreCase( "text-control")) {
      controlType = 2;
    }
    else if( controlTagName.equalsIgnoreCase( "date-control")) {
      controlType = 16;
    }
    else if( controlTagName.equalsIgnoreCase( "datetime-control")) {
      controlType = 64;
    }
    else if( controlTagName.equalsIgnoreCase( "currency-control")) {
      controlType = 8;
    }
    else if( controlTagName.equalsIgnoreCase( "boolean-control")) {
      controlType = 1;
    }
    else if( controlTagName.equalsIgnoreCase( "number-control")) {
      controlType = 4;
    }
    else if( controlTagName.equalsIgnoreCase( "time-of-day-control")) {
      controlType = -128;
    }
    else {
      throw new DeterminationsServerParseException( 
          "Unrecognised attribute input control type " + controlTagName);
    }
    
    // Stays null when the control has no current-value element. If there are several, the last one
    // read wins.
    Object controlValue = null;
    
    XMLEvent event = null;
    while( reader.hasNext()) {
      event = XMLUtilities.getNextSignificantEvent( reader);
      if( XMLUtilities.isStartEventForTag( event, "current-value")) {
        try
        {
          // Value parse errors are rethrown as parse exceptions that name the control tag.
          controlValue = AssessXmlUtils10.parseAttributeValue( reader);
        }
        catch( IllegalArgumentException ex)
        {
          throw new DeterminationsServerParseException( 
              "Error reading attribute value for " + controlTagName, ex);
        }
      }
      else if( XMLUtilities.isEndEventForTag( event, controlTagName)) {
        break;
      } 
    }
    
    if( !XMLUtilities.isEndEventForTag( event, controlTagName)) {
      throw new DeterminationsServerParseException( 
          "Expecting end tag for " + controlTagName);
    }
    
    // Type and value are set only after the end tag is confirmed, and the control is added last. A
    // failure therefore never leaves a half-read control in the container.
    attrInputData.setValueType( controlType);
    attrInputData.setValue( controlValue);
    
    container.addControl( attrInputData);
  }

  /**
   * Read a detail attribute from the supplied XML reader start element.
   * @param controlElem Control element to read the attribute from.
   * @param attrName Name of the attribute to read.
   * @return The value associated with the attribute.
   */
  private static String readXMLAttributeValue(final StartElement controlElem,
                                              final QName attrName)
  {
    // Used for the id attributes of every control. A missing attribute is always a parse error, so
    // callers never get null.
    Attribute idAttr = controlElem.getAttributeByName( attrName);
    if( idAttr == null) {
      throw new DeterminationsServerParseException( 
          "Expecting id attribute for attribute " + attrName.getLocalPart());
    }
    
    return idAttr.getValue();
  }
  
  
  /**
   * Read a containment relationship control from the XML event stream.
   * @param reader The XML event stream.
   * @param contRelStart The <code>containment-relationship-control</code> start tag.
   * @param container The container to add the containment relationship data to.
   * @throws XMLStreamException If an error occurs during reading.
   */
  private static void readContainmentRelationshipControl( final XMLEventReader reader,
                                                         final StartElement contRelStart,
                                                         final ControlUpdateDataContainer container)
      throws XMLStreamException
  {
    if( ! XMLUtilities.isStartEventForTag( contRelStart, "containment-relationship-control")) {
      throw new DeterminationsServerParseException( "Expected containment relationship control");
    }
    
    final String relationshipId = 
        readXMLAttributeValue( contRelStart, XmlConstants.QRelationshipIdAttr);
    
    ContainmentRelationshipControlUpdateData contRelData = new ContainmentRelationshipControlUpdateData();
    contRelData.setRelationshipId( relationshipId);
    
    XMLEvent event = null;
    while( reader.hasNext()) {
      event = XMLUtilities.getNextSignificantEvent( reader);
      // Only entity-instance-control children are read. Other start tags are ignored here, though
      // elements nested in them are still scanned by this loop.
      if( event.isStartElement()) {
        if( XMLUtilities.isStartEventForTag( event, "entity-instance-control")) {
          readEntityInstanceControl( reader, event.asStartElement(), contRelData);
        }
      }
      else if( XMLUtilities.isEndEventForTag( event, "containment-relationship-control")) {
        break;
      }
    }
    
    if( !XMLUtilities.isEndEventForTag( event, "containment-relationship-control")) {
      throw new DeterminationsServerParseException( 
          "Expecting end tag for containment relationship control element");
    }
    
    // Added only after every entity instance has been read, so a parse error inside a child leaves
    // the container unchanged.
    container.addControl( contRelData);
  }

  /**
   * Read an update for an entity instance from the XML stream.
   * @param reader The XML reader.
   * @param entInstStart The start tag for the entity instance.
   * @param contRelData Containment relationship data for the entity instance.
   * @throws XMLStreamException If an error occurs reading the XML.
   */
  private static void readEntityInstanceControl( final XMLEventReader reader, 
                                                 final StartElement entInstStart,
                                                 final ContainmentRelationshipControlUpdateData contRelData)
      throws XMLStreamException
  {
    if( ! XMLUtilities.isStartEventForTag( entInstStart, "entity-instance-control")) {
      throw new DeterminationsServerParseException( "Expected containment relationship control");
    }
    
    final String instanceId = readXMLAttributeValue( entInstStart, XmlConstants.QInstanceIdAttr);
    
    EntityInstanceControlUpdateData entInstData = new EntityInstanceControlUpdateData();
    entInstData.setInstanceId( instanceId);
    
    XMLEvent event = null;
    while( reader.hasNext()) {
      event = XMLUtilities.getNextSignificantEvent( reader);
      if( event.isStartElement()) {
        // Recurses through readControl, so an entity instance can hold attribute controls and
        // further relationship controls to any depth.
        readControl( reader, event.asStartElement(), entInstData);
      }
      else if( XMLUtilities.isEndEventForTag( event, "entity-instance-control")) {
        break;
      }
    }
    
    if( !XMLUtilities.isEndEventForTag( event, "entity-instance-control")) {
      throw new DeterminationsServerParseException( 
          "Expecting end tag for entity instance control element");
    }
    
    // Entity instances go into the relationship data, not into the outer container.
    contRelData.addControl( entInstData);
  }
  
  
  /**
   * Read a reference relationship update from the XML input stream, adding it to the containing object.
   * @param reader XML input stream.
   * @param refRelStart Start tag for the update.
   * @param container Container for the relationship.
   * @throws XMLStreamException If unable to read the XML.
   */
  private static void readReferenceRelationshipControl( final XMLEventReader reader,
                                                       final StartElement refRelStart,
                                                       final ControlUpdateDataContainer container)
      throws XMLStreamException
  {
    if( !XMLUtilities.isStartEventForTag( refRelStart, "reference-relationship-control")) {
      throw new DeterminationsServerParseException( "Expected reference relationship control");
    }
    
    final String relationshipId = 
        readXMLAttributeValue( refRelStart, XmlConstants.QRelationshipIdAttr);
    
    ReferenceRelationshipControlUpdateData refRelData = new ReferenceRelationshipControlUpdateData();
    refRelData.setRelationshipId( relationshipId);
    
    XMLEvent event = null;
    while( reader.hasNext()) {
      event = XMLUtilities.getNextSignificantEvent( reader);
      // Several set-targets elements add to the same update.
      if( XMLUtilities.isStartEventForTag( event, "set-targets")) {
        readReferenceRelationshipTargets( reader, event.asStartElement(), refRelData);
      }
      else if( XMLUtilities.isEndEventForTag( event, "reference-relationship-control")) {
        break;
      }
    }
    
    if( ! XMLUtilities.isEndEventForTag( event, "reference-relationship-control")) {
      throw new DeterminationsServerParseException( "Expecting end tag for reference relationship control element");
    }
    
    container.addControl( refRelData);
  }

  /**
   * Read the targets for a reference relationship, adding them to the update data
   * associated with the relationship.
   * @param reader XML input stream.
   * @param setTargetsStart Start tag for a reference relationship's target set.
   * @param refRelData Update object for the reference relationship.
   * @throws XMLStreamException If any error occurs reading the XML.
   */
  private static void readReferenceRelationshipTargets( final XMLEventReader reader, 
                                                       final StartElement setTargetsStart,
                                                       final ReferenceRelationshipControlUpdateData refRelData)
    throws XMLStreamException
  {
    if( !XMLUtilities.isStartEventForTag( setTargetsStart, "set-targets")) {
      throw new DeterminationsServerParseException( "Expected set-targets node");
    }
    
    XMLEvent event = null;
    while( reader.hasNext()) {
      event = XMLUtilities.getNextSignificantEvent( reader);
      if( XMLUtilities.isStartEventForTag( event, "target")) {
        // A target must hold its id as direct text. An empty target element, or one whose first
        // content is a child element, is a parse error.
        event = XMLUtilities.getNextSignificantEvent( reader);
        if( event.isCharacters()) {
          String targetId = XMLUtilities.getAllCharacters( reader, event);
          // A repeated id throws ScreenUpdateDataException from addTarget.
          refRelData.addTarget( targetId);
        }
        else {
          throw new DeterminationsServerParseException( "Expected id for target of reference relationship");
        }
        // After the text, the next significant event must close the target element.
        event = XMLUtilities.getNextSignificantEvent( reader);
        if( !XMLUtilities.isEndEventForTag( event, "target")) {
          throw new DeterminationsServerParseException( "Expecting end tag for target of reference relationship");
        }
      }
      else if( XMLUtilities.isEndEventForTag( event, "set-targets")) {
        break;
      }
    }
    
    if( ! XMLUtilities.isEndEventForTag( event, "set-targets")) {
      throw new DeterminationsServerParseException( "Expecting end tag for set-targets node");
    }
  }
}
