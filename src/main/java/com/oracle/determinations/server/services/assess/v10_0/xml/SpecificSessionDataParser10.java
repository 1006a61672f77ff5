/*
 * Reads the rulebase section of a version 10 assess request from a StAX event stream into
 * AssessData. parse walks the children of the rulebase element and hands global to parseEntity and
 * each list- element to parseEntityList. Each entity element is split into attribute children
 * (parseAttribute) and a relationships block (parseEntityRelationships, then parseRelationship per
 * child). Each attribute or relationship child is either a plain value or a requested outcome,
 * chosen by its outcome-style attributes. The methods share one reader and rely on a strict split
 * between peeking at the next event and consuming it, so each one leaves the stream just after the
 * elements it handled.
 */
package com.oracle.determinations.server.services.assess.v10_0.xml;

import com.oracle.determinations.server.assess.data.AssessData;
import com.oracle.determinations.server.assess.data.AssessEntityInstance;
import com.oracle.determinations.server.assess.data.AttributeOutcome;
import com.oracle.determinations.server.assess.data.OutcomeStyle;
import com.oracle.determinations.server.assess.data.RelationshipOutcome;
import com.oracle.determinations.server.exceptions.DeterminationsServerParseException;
import com.oracle.determinations.server.exceptions.OperationNotSupportedException;
import com.oracle.determinations.server.services.assess.AssessAction;
import com.oracle.determinations.server.services.assess.AssessService;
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

public final class SpecificSessionDataParser10 implements SessionDataParser {


	/**
	 * Collects a map from entity id to a list of parsed instances and builds AssessData from it
	 * against the service's rulebase.
	 */
	public AssessData parse(XMLEventReader xr, AssessAction action) {
		try {
			AssessService service = (AssessService)action.getParentService();
			XMLEvent event = XmlUtils.findElement(service.getRulebaseXmlId(), xr);
			// Calls made with true are used as a peek: the start element stays in the reader,
			// because parseEntity and parseEntityList read that start element again themselves.
			event = XMLUtilities.getNextSignificantEvent(xr, true);
			
			HashMap entInsts = new HashMap();
			// Runs until the closing tag of the rulebase element; each branch consumes at least
			// one event, so the loop always advances.
			while (!((XMLEvent)event).isEndElement() || !((XMLEvent)event).asEndElement().getName().getLocalPart().equals(service.getRulebaseXmlId())) {
				if (event.isStartElement()) {
					String name = event.asStartElement().getName().getLocalPart();
					if (name.equals("global")) {
						ArrayList l = new ArrayList(1);
						l.add(parseEntity(xr, "global"));
						// The single global instance is wrapped in a one-element list so the map
						// has the same shape for every entity.
						entInsts.put("global", l);
					} else if (name.startsWith("list-")) {
						String entId = name.substring("list-".length());
						// The entity id is the element name without its list- prefix; a second
						// list for the same entity replaces the first in the map.
						entInsts.put(entId, parseEntityList(xr));
					} else
						XMLUtilities.getNextSignificantEvent(xr);
				} else
					XMLUtilities.getNextSignificantEvent(xr);
				event = XMLUtilities.getNextSignificantEvent(xr, true);
			}
			
			// Consumes the rulebase closing tag the loop stopped on.
			XMLUtilities.getNextSignificantEvent(xr);
			return AssessData.fromEntityList(entInsts, action.getParentService().getRulebase());
			
		} catch (XMLStreamException ex) {
			throw new DeterminationsServerParseException(ex.getMessage(), ex);
		}
	}

	/**
	 * Consumes an entity element from its start tag through its end tag and fails unless the start
	 * tag is entId and carries an id.
	 */
	public static AssessEntityInstance parseEntity(XMLEventReader xr, String entId) {
		try {
			XMLEvent event = XMLUtilities.getNextSignificantEvent(xr);
			if (!event.isStartElement() || !event.asStartElement().getName().getLocalPart().equals(entId))
				throw new DeterminationsServerParseException("expected start of entity '"+entId+"'");
			
			String instName = XMLUtilities.getAttributeValue(event.asStartElement(), XmlConstants.QIdAttr, null);
			if (instName == null) throw new DeterminationsServerParseException("missing expected id attribute for entity");
			
			AssessEntityInstance inst = new AssessEntityInstance(entId, instName);;
			
			// The loop tests the peeked event; when that is the entity's end tag, the non-start
			// branch below has already consumed it, so the caller resumes after the entity.
			while (!XMLUtilities.isEndEventForTag(event, entId)) {
				event = XMLUtilities.getNextSignificantEvent(xr,true);
				if (event.isStartElement()) {
					if (event.asStartElement().getName().getLocalPart().equals("relationships"))
						parseEntityRelationships(xr, inst);
					else
						parseAttribute(xr, inst);
				} else
					XMLUtilities.getNextSignificantEvent(xr);
			}
			
			return inst;
		} catch (XMLStreamException ex) {
			throw new DeterminationsServerParseException(ex.getMessage(), ex);
		}
	}
		
	/**
	 * Consumes a list- element and parses each child start element as an instance of the entity
	 * named by the suffix; an empty list gives an empty result.
	 */
	public static List parseEntityList(XMLEventReader xr) {
		ArrayList insts = new ArrayList();
		try {
			XMLEvent event = XMLUtilities.getNextSignificantEvent(xr);
			if (!event.isStartElement() || !event.asStartElement().getName().getLocalPart().startsWith("list-"))
				throw new DeterminationsServerParseException("expected entity list start element");
			
			String name = event.asStartElement().getName().getLocalPart();
			String entId = name.substring("list-".length());
			
			event = XMLUtilities.getNextSignificantEvent(xr, true);
			while (!XMLUtilities.isEndEventForTag(event, name)) {
				if (event.isStartElement()) {
					// parseEntity consumes the whole child, so the next peek sees the following
					// child or the list end tag.
					insts.add(parseEntity(xr, entId));
					event = XMLUtilities.getNextSignificantEvent(xr, true);
				} else
					event = XMLUtilities.getNextSignificantEvent(xr);
			}
			
			// Consumes the list end tag the loop stopped on.
			XMLUtilities.getNextSignificantEvent(xr);
			return insts;
		} catch (XMLStreamException ex) {
			throw new DeterminationsServerParseException(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Reads one attribute child of an entity and records it as a value or an outcome, then skips
	 * to the attribute's end tag.
	 */
	public static void parseAttribute(XMLEventReader xr, AssessEntityInstance inst) {
		try {
			XMLEvent event = XMLUtilities.getNextSignificantEvent(xr);
			if (!event.isStartElement()) 
				throw new DeterminationsServerParseException("expected start of an attribute.");
			
			String attrId = event.asStartElement().getName().getLocalPart();
			// screen-if-unknown is rejected outright, as it is only supported by the Interview
			// Service.
			if (XMLUtilities.getAttributeValue(event.asStartElement(), XmlConstants.QScreenIfUnknownAttr, null) != null)
				throw new OperationNotSupportedException("screen-if-unknown","the Interview Service");
			
			String outStyle = XMLUtilities.getAttributeValue(event.asStartElement(),XmlConstants.QOutcomeStyleAttr, null);
			String knownStyle = XMLUtilities.getAttributeValue(event.asStartElement(), XmlConstants.QKnownOutcomeStyleAttr, null);
			// With neither style attribute the element holds a value; a bad value is reported with
			// the attribute and entity identifier.
			if (outStyle == null && knownStyle == null) {
				try {
					inst.addAttribute(attrId, AssessXmlUtils10.parseAttributeValue(xr));
				} catch (IllegalArgumentException ex) {
					throw new DeterminationsServerParseException("Can not parse value for attribute '"+attrId+"' in entity '"+inst.getIdentifier().toString()+"', "+ex.getMessage());
				}
			} else if (knownStyle != null) {
				String unknownStyle = XMLUtilities.getAttributeValue(event.asStartElement(), XmlConstants.QUnknownOutcomeStyleAttr, null);
				if (unknownStyle == null) throw new DeterminationsServerParseException("Expected attribute 'unknown-outcome-style' for attribute outcome '"+attrId+"'.");
				try {
					inst.addOutcome(new AttributeOutcome(attrId, OutcomeStyle.fromString(knownStyle), OutcomeStyle.fromString(unknownStyle)));
				} catch (IllegalArgumentException ex) {
					throw new DeterminationsServerParseException("Invalid outcome style specified for attribute '"+attrId+"'.");
				}
			} else {
				try {
					inst.addOutcome(new AttributeOutcome(attrId, OutcomeStyle.fromString(outStyle)));
				} catch (IllegalArgumentException ex) {
					throw new DeterminationsServerParseException("Invalid outcome style specified for attribute '"+attrId+"'.");
				}
			}
			
			// Moves the reader to this attribute's end tag so the caller's next peek starts at the
			// following sibling.
			while (!XMLUtilities.isEndEventForTag(event, attrId))
				event = XMLUtilities.getNextSignificantEvent(xr);
			
		} catch (XMLStreamException ex) {
			throw new DeterminationsServerParseException(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Consumes the relationships start tag, then parses each child as a relationship until the
	 * peek shows the closing tag, which is left for parseEntity to consume.
	 */
	public static void parseEntityRelationships(XMLEventReader xr, AssessEntityInstance inst) {
		try {
			XMLEvent event = XmlUtils.findElement("relationships",xr);
			event = XMLUtilities.getNextSignificantEvent(xr,true);
			// Each child here is passed to parseRelationship, which fails on anything that is not
			// a start element.
			while (!XMLUtilities.isEndEventForTag(event, "relationships")) {
				parseRelationship(xr, inst);
				event = XMLUtilities.getNextSignificantEvent(xr,true);
			}
		} catch (XMLStreamException ex) {
			throw new DeterminationsServerParseException(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Reads one relationship child, either as the list of target entity ids it holds or as a
	 * requested outcome, using the same style rules as parseAttribute.
	 */
	public static void parseRelationship(XMLEventReader xr, AssessEntityInstance inst) {
		try {
			XMLEvent event = XMLUtilities.getNextSignificantEvent(xr);
			if (!event.isStartElement()) throw new DeterminationsServerParseException("expected relationship start element");
			StartElement el = event.asStartElement();
			String relId = el.getName().getLocalPart();
			
			if (XMLUtilities.getAttributeValue(event.asStartElement(), XmlConstants.QScreenIfUnknownAttr, null) != null)
				throw new OperationNotSupportedException("screen-if-unknown","the Interview Service");

			String outStyle = XMLUtilities.getAttributeValue(event.asStartElement(),XmlConstants.QOutcomeStyleAttr, null);
			String knownStyle = XMLUtilities.getAttributeValue(event.asStartElement(), XmlConstants.QKnownOutcomeStyleAttr, null);
			if (outStyle == null && knownStyle == null) {
				ArrayList targets = new ArrayList();
				while (!XMLUtilities.isEndEventForTag(event, relId)) {
					event = XMLUtilities.getNextSignificantEvent(xr);
					// Non-target children are ignored, while a target without entity-id stops the
					// parse.
					if (!event.isStartElement() || !event.asStartElement().getName().getLocalPart().equals("target")) continue;

					String targetEnt = XMLUtilities.getAttributeValue(event.asStartElement(), XmlConstants.QEntIdAttr, null);
					if (targetEnt == null) throw new DeterminationsServerParseException("missing 'entity-id' attribute in target for relationship '"+relId+"' in entity '"+inst.getIdentifier().toString()+"'.");
					targets.add(targetEnt);
				}

				// A relationship element with no targets is recorded with an empty target list.
				inst.setRelationships(relId, targets);
			} else if (knownStyle != null) {
				String unknownStyle = XMLUtilities.getAttributeValue(event.asStartElement(), XmlConstants.QUnknownOutcomeStyleAttr, null);
				if (unknownStyle == null) throw new DeterminationsServerParseException("Expected attribute 'unknown-outcome-style' for relationship outcome '"+relId+"'.");
				try {
					inst.addOutcome(new RelationshipOutcome(relId, OutcomeStyle.fromString(knownStyle), OutcomeStyle.fromString(unknownStyle)));
				} catch (IllegalArgumentException ex) {
					throw new DeterminationsServerParseException("Invalid outcome style specified for relationship '"+relId+"'.");
				}
			} else {
				try {
					inst.addOutcome(new RelationshipOutcome(relId, OutcomeStyle.fromString(outStyle)));
				} catch (IllegalArgumentException ex) {
					throw new DeterminationsServerParseException("Invalid outcome style specified for relationship '"+relId+"'.");
				}
			}
			
			// Consumes up to the relationship's end tag; for a plain relationship the target loop
			// has already stopped there.
			while (!XMLUtilities.isEndEventForTag(event, relId))
				event = XMLUtilities.getNextSignificantEvent(xr);
			
		} catch (XMLStreamException ex) {
			throw new DeterminationsServerParseException(ex.getMessage(), ex);
		}
	}
	
}
