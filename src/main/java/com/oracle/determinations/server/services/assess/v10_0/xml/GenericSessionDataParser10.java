package com.oracle.determinations.server.services.assess.v10_0.xml;

import com.oracle.determinations.server.assess.data.AssessData;
import com.oracle.determinations.server.assess.data.AssessEntityInstance;
import com.oracle.determinations.server.assess.data.AttributeOutcome;
import com.oracle.determinations.server.assess.data.OutcomeStyle;
import com.oracle.determinations.server.assess.data.RelationshipOutcome;
import com.oracle.determinations.server.exceptions.DeterminationsServerParseException;
import com.oracle.determinations.server.exceptions.OperationNotSupportedException;
import com.oracle.determinations.server.services.assess.AssessAction;
import com.oracle.determinations.server.services.assess.SessionDataParser;
import com.oracle.determinations.server.util.xml.XmlConstants;
import com.oracle.determinations.server.util.xml.XmlUtils;
import com.oracle.determinations.util.xml.XMLUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Parser for the request session-data element.
 */
public final class GenericSessionDataParser10 implements SessionDataParser {
    
    public GenericSessionDataParser10() {}
    
    /**
     * Collects every entity list under 'session-data' into a map from entity type to its parsed
     * instances, then builds the assess data against the parent service's rulebase.
     */
    public AssessData parse(XMLEventReader xr, AssessAction action) {
        // search for the session-data element
        XmlUtils.findElement("session-data", xr);
        
        // parse the entity lists found in the session-data element
        HashMap entInsts = new HashMap();
        try {
            // This call only peeks. A start element stays in the reader for parseEntityList to
            // consume, and any other event is consumed by the else branch, so each pass advances
            // the reader.
            XMLEvent event = XMLUtilities.getNextSignificantEvent(xr, true);
            // The closing 'session-data' is only peeked, never consumed, so it is still the next
            // event in the reader when this method returns.
            while (!XMLUtilities.isEndEventForTag(event, "session-data")) {
                // Every child element is handed to parseEntityList, which reads it as
                // 'list-entity'.
                if (event.isStartElement()) parseEntityList(xr, entInsts);
                else XMLUtilities.getNextSignificantEvent(xr);  // throw away comments, processing instructions, CDATA
                
                event = XMLUtilities.getNextSignificantEvent(xr, true);
            }
            
            // generate assess data from the entity lists
            return AssessData.fromEntityList(entInsts, action.getParentService().getRulebase());
        }
        catch (XMLStreamException ex) {
            // Stream errors are rethrown as parse exceptions, with the cause chained.
            throw new DeterminationsServerParseException(ex.getMessage(), ex);
        }
    }
    
    /**
     * Parse a single entity list element. 
     *
     * @param xr The xml event reader to use.
     * @param entInsts At the end of the parsing run, this map will contain the entity instances found.
     */
    public static void parseEntityList(XMLEventReader xr, HashMap entInsts) {
        try {
            // get the element and determine if we know about it
            StartElement el = XmlUtils.findElement("list-entity", xr);
            String entId = XMLUtilities.getAttributeValue(el, XmlConstants.QEntTypeAttr, null);
            if (entId == null) throw new DeterminationsServerParseException("no 'entity-type' attribute specified for 'list-entity' element");
            // Several 'list-entity' elements for the same type add to one shared list rather than
            // replacing it.
            if (!entInsts.containsKey(entId)) entInsts.put(entId, new ArrayList());
            
            XMLEvent event = XMLUtilities.getNextSignificantEvent(xr, true);
            while (!XMLUtilities.isEndEventForTag(event, "list-entity")) {
                // The list for entId is already in the map at this point, which
                // parseEntityInstance depends on.
                if (event.isStartElement()) parseEntityInstance(xr, entInsts, entId);
                else XMLUtilities.getNextSignificantEvent(xr);  // throw away comments, processing instructions, CDATA
                
                event = XMLUtilities.getNextSignificantEvent(xr, true);
            }
            // Consuming the end tag leaves the reader at the next sibling, which the caller's peek
            // then sees.
            XMLUtilities.getNextSignificantEvent(xr);   // throw away closing 'list-entity'
        }
        catch (XMLStreamException ex) {
            throw new DeterminationsServerParseException(ex.getMessage(), ex);
        }
    }
    
    /**
     * Parse a single entity instance element.
     *
     * @param xr The xml event reader to use.
     * @param entInsts The map into which to register parsed instances.
     * @param entityId The type of entity that holds this instance.
     */
    public static void parseEntityInstance(XMLEventReader xr, HashMap entInsts, String entityId) {
        try {
            StartElement el = XmlUtils.findElement("entity", xr);
            String instId = XMLUtilities.getAttributeValue(el, XmlConstants.QIdAttr, null);
            if (instId == null) throw new DeterminationsServerParseException("no 'id' attribute specified for 'list-entity' element for entity '"+entityId+"'");
            // The map must already hold a list for entityId, as parseEntityList ensures. For an
            // unregistered type, instList is null and the add below throws a NullPointerException.
            List instList = (List)entInsts.get(entityId);
            AssessEntityInstance inst = new AssessEntityInstance(entityId, instId);
            // The instance is registered before its children are read, and ids are not checked for
            // duplicates. Two 'entity' elements with the same id therefore give two instances.
            instList.add(inst);
            
            XMLEvent event = XMLUtilities.getNextSignificantEvent(xr, true);
            while (!XMLUtilities.isEndEventForTag(event, "entity")) {
                if (event.isStartElement()) {
                    String name = event.asStartElement().getName().getLocalPart();
                    // Only 'attribute', 'attribute-outcome' and 'relationships' children are
                    // accepted. Any other element ends the parse with an exception.
                    if (name.equals("attribute")) parseAttribute(xr, inst);
                    else if (name.equals("attribute-outcome")) parseAttributeOutcome(xr, inst);
                    else if (name.equals("relationships")) parseRelationships(xr, inst);
                    else throw new DeterminationsServerParseException("unexpected element in entity instance '"+inst.getIdentifier().toString()+": "+name);
                }
                else XMLUtilities.getNextSignificantEvent(xr);  // throw away comments, processing instructions, CDATA
                event = XMLUtilities.getNextSignificantEvent(xr, true);
            }
            XMLUtilities.getNextSignificantEvent(xr);   // throw away closing 'entity'
        }
        catch (XMLStreamException ex) {
            throw new DeterminationsServerParseException(ex.getMessage(), ex);
        }
    }
    
    /**
     * Parse a single attribute element.
     *
     * @param xr The xml event reader to use.
     * @param inst The entity instance attribute to which the value provided should be applied.
     * @throws DeterminationsServerParseException If there are any errors during the parse.
     */
    public static void parseAttribute(XMLEventReader xr, AssessEntityInstance inst) {
        // No end-tag handling is done in this method. Where the reader stands afterwards depends
        // on parseAttributeValue.
        StartElement el = XmlUtils.findElement("attribute", xr);
        
        String attrId = XMLUtilities.getAttributeValue(el, XmlConstants.QIdAttr, null);
        if (attrId == null) throw new DeterminationsServerParseException("no attribute 'id' specified for element 'attribute' in instance '"+inst.getIdentifier().toString()+"'");
        
        Object val = AssessXmlUtils10.parseAttributeValue(xr);
        inst.addAttribute(attrId, val);
    }
    
    /**
     * Parse a single attribute-outcome element.
     *
     * @param xr The xml event reader to use.
     * @param inst The entity instance attribute to which the outcome specification should be added.
     */
    public static void parseAttributeOutcome(XMLEventReader xr, AssessEntityInstance inst) {
        // The id is checked first, then 'screen-if-unknown' is rejected. That rejection fires
        // whenever the attribute is present, whatever its value.
        StartElement el = XmlUtils.findElement("attribute-outcome", xr);
        
        String attrId = XMLUtilities.getAttributeValue(el, XmlConstants.QIdAttr, null);
        if (attrId == null) throw new DeterminationsServerParseException("no attribute 'id' specified for element 'attribute-outcome' in instance '"+inst.getIdentifier().toString()+"'");
        
        // throw an exception if 'screen-if-unknown' is specified, as it's not supported in Service
        if (XMLUtilities.getAttributeValue(el, XmlConstants.QScreenIfUnknownAttr, null) != null) throw new OperationNotSupportedException ("screen-if-unknown", "the Interview Service");
        
        // create the attribute outcome and make sure all of the attributes are valid
        // skip all of the child elements, as we don't currently support any
        try {
            // Only the message of an IllegalArgumentException reaches the parse exception below;
            // the original exception is not chained as its cause.
            String outStyle = XMLUtilities.getAttributeValue(el, XmlConstants.QOutcomeStyleAttr, null);
            AttributeOutcome outcome = null;
            
            // A combined outcome style takes precedence. The separate known and unknown styles are
            // read only when it is absent.
            if (outStyle != null) outcome = new AttributeOutcome(attrId, OutcomeStyle.fromString(outStyle));            
            else {
                // load the known or unknown styles from the request, and create a combined style for the outcome
                String knownStyle = XMLUtilities.getAttributeValue(el, XmlConstants.QKnownOutcomeStyleAttr, null);
                // Either style is null when the request omits it, and that null is passed to
                // fromString as is.
                String unknownStyle = XMLUtilities.getAttributeValue(el, XmlConstants.QUnknownOutcomeStyleAttr, null);
                
                outcome = new AttributeOutcome(attrId, OutcomeStyle.fromString(knownStyle), OutcomeStyle.fromString(unknownStyle));
            }
            
            // an IllegalArgumentException from a bad style is turned into a parse exception below
            inst.addOutcome(outcome);
        }
        catch (IllegalArgumentException ex) { throw new DeterminationsServerParseException("attribute outcome specified in instance '"+inst.getIdentifier().toString()+"'. "+ex.getMessage()); }
        
        // skip all of the child information
        // comments will be skipped by this method
        try {
            // These calls consume rather than peek, so the loop stops having read the closing
            // 'attribute-outcome'. The parent loop then sees the next sibling.
            XMLEvent event = XMLUtilities.getNextSignificantEvent(xr);
            while (!XMLUtilities.isEndEventForTag(event, "attribute-outcome")) event = XMLUtilities.getNextSignificantEvent(xr);
        }
        catch (XMLStreamException ex) { throw new DeterminationsServerParseException(ex.getMessage(), ex); }
    }
    
    /**
     * Parse a single relationships element.
     *
     * @param xr The xml event reader to use.
     * @param inst The entity instance element that holds the relationship information.
     * @throws DeterminationsServerParseException If there are any errors during the parse.
     */
    public static void parseRelationships(XMLEventReader xr, AssessEntityInstance inst) {
        XmlUtils.findElement("relationships", xr);
        
        // Stream errors in this method carry ex.toString() rather than the bare message, so the
        // exception class name is included.
        try {
            XMLEvent event = XMLUtilities.getNextSignificantEvent(xr, true);
            while (!XMLUtilities.isEndEventForTag(event, "relationships")) {
                if (event.isStartElement()) {
                    String name = event.asStartElement().getName().getLocalPart();
                    // Only 'relationship-outcome' and 'relationship' children are accepted. Any
                    // other element is a parse exception.
                    if (name.equals("relationship-outcome")) parseRelationshipOutcome(xr, inst);
                    else if (name.equals("relationship")) parseRelationship(xr, inst);
                    else throw new DeterminationsServerParseException("unexpected element in relationship specifications for entity instance '"+inst.getIdentifier().toString()+"'");
                }
                else XMLUtilities.getNextSignificantEvent(xr);  // throw away comments, processing instructions, CDATA
                event = XMLUtilities.getNextSignificantEvent(xr, true);
            }
            XMLUtilities.getNextSignificantEvent(xr);   // throw away closing 'relationships'
        }
        catch (XMLStreamException ex) { throw new DeterminationsServerParseException(ex.toString(), ex); }
    }
    
    /**
     * Parse a single relationship element.
     *
     * @param xr The xml event reader to use.
     * @param inst The entity instance attribute to which the relationship information should be added.
     * @throws DeterminationsServerParseException If there are any errors during the parse.
     */
    public static void parseRelationship(XMLEventReader xr, AssessEntityInstance inst) {
        StartElement el = XmlUtils.findElement("relationship", xr);
        
        // Plain relationships are keyed by the 'name' attribute, while relationship outcomes use
        // 'id'.
        String relId = XMLUtilities.getAttributeValue(el, XmlConstants.QNameAttr, null);
        if (relId == null) throw new DeterminationsServerParseException("no attribute 'name' specified for element 'relationship' in entity instance '"+inst.getIdentifier().toString()+"'");
        
        try {
            ArrayList targets = new ArrayList();
            XMLEvent event = XMLUtilities.getNextSignificantEvent(xr, true);
            while (!XMLUtilities.isEndEventForTag(event, "relationship")) {
                if (event.isStartElement()) {
                    // Every child element is read as a 'target'. Its closing tag is not a start
                    // element, so the else branch consumes it on the next pass.
                    el = XmlUtils.findElement("target", xr);
                    String entityId = XMLUtilities.getAttributeValue(el, XmlConstants.QEntIdAttr, null);
                    if (entityId == null) throw new DeterminationsServerParseException("no attribute 'target' specified for element 'relationship' in entity instance '"+inst.getIdentifier().toString()+"'");
                    // Targets are kept as the id strings given in the request, in document order.
                    targets.add(entityId);
                }
                else XMLUtilities.getNextSignificantEvent(xr);  // throw away comments, processing instructions, etc
                event = XMLUtilities.getNextSignificantEvent(xr, true);
            }
            XMLUtilities.getNextSignificantEvent(xr); // throw away closing 'relationship'
            
            // Targets are applied only after the closing tag has been read. An element with no
            // targets sets an empty list.
            inst.setRelationships(relId, targets);
        }
        catch (XMLStreamException ex) { throw new DeterminationsServerParseException(ex.toString(), ex); }
    }
    
    /**
     * Parse a single relationship-outcome element.
     *
     * @param xr The xml event reader to use.
     * @param inst The entity instance attribute to which the relationship outcome specification should be added.
     * @throws DeterminationsServerParseException If there are any errors during the parse.
     */
    public static void parseRelationshipOutcome(XMLEventReader xr, AssessEntityInstance inst) {
        // Same rules as parseAttributeOutcome: the id is required, 'screen-if-unknown' is
        // rejected, a combined style overrides the known and unknown styles, and the element's
        // contents are read and discarded.
        StartElement el = XmlUtils.findElement("relationship-outcome", xr);
        
        String relId = XMLUtilities.getAttributeValue(el, XmlConstants.QIdAttr, null);
        if (relId == null) throw new DeterminationsServerParseException("no attribute 'id' specified for element 'relationship-outcome' in instance '"+inst.getIdentifier().toString()+"'");
        
        // throw an exception if 'screen-if-unknown' is specified, as it's not supported in Service
        if (XMLUtilities.getAttributeValue(el, XmlConstants.QScreenIfUnknownAttr, null) != null) throw new OperationNotSupportedException ("screen-if-unknown", "the Interview Service");
        RelationshipOutcome outcome = null;
        
        // create the relationship outcome and make sure all of the attributes are valid
        // skip all of the child elements, as we don't currently support any
        try {
            String outStyle = XMLUtilities.getAttributeValue(el, XmlConstants.QOutcomeStyleAttr, null);
            
            if (outStyle != null) outcome = new RelationshipOutcome(relId, OutcomeStyle.fromString(outStyle));            
            else {
                // load the known or unknown styles from the request, and create a combined style for the outcome
                String knownStyle = XMLUtilities.getAttributeValue(el, XmlConstants.QKnownOutcomeStyleAttr, null);
                // Either style is null when the request omits it, and that null is passed to
                // fromString as is.
                String unknownStyle = XMLUtilities.getAttributeValue(el, XmlConstants.QUnknownOutcomeStyleAttr, null);
                
                outcome = new RelationshipOutcome(relId, OutcomeStyle.fromString(knownStyle), OutcomeStyle.fromString(unknownStyle));
            }
            
            // an IllegalArgumentException from a bad style is turned into a parse exception below
            inst.addOutcome(outcome);
        }
        catch (IllegalArgumentException ex) { throw new DeterminationsServerParseException("attribute outcome specified in instance '"+inst.getIdentifier().toString()+"'. "+ex.getMessage()); }
        
        // skip all of the child information
        // comments will be skipped by this method
        try {
            XMLEvent event = XMLUtilities.getNextSignificantEvent(xr);
            while (!XMLUtilities.isEndEventForTag(event, "relationship-outcome")) event = XMLUtilities.getNextSignificantEvent(xr);
        }
        catch (XMLStreamException ex) { throw new DeterminationsServerParseException(ex.getMessage(), ex); }
    }
}
