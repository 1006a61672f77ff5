/*
 * Turns a finished assessment into the version 10 XML response, or into a fault when the result
 * holds error events. writeResponse writes the events, then the global entity instance, then one
 * list element per non-global entity that has instances. Each instance is written by
 * writeEntityInstance. It puts outcomes the request asked for, each with its decision report,
 * before the other attributes and relationships the session holds. Relationships are built in a
 * separate writer so that an empty relationships element can be left out.
 */
package com.oracle.determinations.server.services.assess.v10_0.xml;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.server.assess.AssessResult;
import com.oracle.determinations.server.assess.data.AssessDecisionReport;
import com.oracle.determinations.server.assess.data.AssessEntityInstance;
import com.oracle.determinations.server.assess.data.AssessEntityInstanceIdentifier;
import com.oracle.determinations.server.assess.data.AttributeOutcome;
import com.oracle.determinations.server.assess.data.RelationshipOutcome;
import com.oracle.determinations.server.exceptions.DeterminationsServerSerializationException;
import com.oracle.determinations.server.exceptions.UnknownEntityInstanceException;
import com.oracle.determinations.server.services.assess.AssessAction;
import com.oracle.determinations.server.services.assess.AssessResponseWriter;
import com.oracle.determinations.server.util.xml.XmlStringWriter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public final class SpecificResponseWriter10 implements AssessResponseWriter {

		public XmlStringWriter writeResponse(AssessAction action, AssessResult result, String xmlRulebaseId) {
		// Any error event turns the whole reply into a fault, so no partial assess-response is
		// ever written alongside errors.
		if (result.getErrorEvents().size() > 0) 
			return AssessXmlUtils10.writeErrorEventFault(action, result.getErrorEvents());
		
		XmlStringWriter xw = new XmlStringWriter();
		// The response elements use the namespace prefix of the service that received the request.
		xw.setCurrentPrefix(action.getParentService().getNamspacePrefix());
		xw.openElement("assess-response");
		
		GenericResponseWriter10.writeEvents(xw, result);
		
		Session session = result.getSession();
		xw.openElement(xmlRulebaseId);
		// The global instance is written straight inside the rulebase element without a list
		// wrapper, which is why the loop below skips the global entity.
		writeEntityInstance(session.getGlobalEntityInstance(), xw, result);
		
		for (Object obj : session.getRulebase().getEntities()) {
			if (!((Entity)obj).isGlobal())
				writeEntityList((Entity)obj, xw, result);
		}
		
		xw.closeElement(xmlRulebaseId);
		xw.closeElement("assess-response");
		
		return xw;
	}
	
	public static void writeEntityList(Entity ent, XmlStringWriter xw, AssessResult result) {
		Collection insts = ent.getEntityInstances(result.getSession());
		// An entity with no instances in the session produces no list element at all, rather than
		// an empty one.
		if (insts == null || insts.size() <= 0) return;
		
		String listElName = "list-"+ent.getName();
		xw.openElement(listElName, new String[]{"collected"}, new String[]{"true"});
		for (Object obj : insts)
			writeEntityInstance((EntityInstance)obj, xw, result);
		xw.closeElement("list-"+ent.getName());
	}
			
	/**
	 * Writes attributes first, then the relationships block if it has content, then optional
	 * properties, all inside an element named after the entity with the instance name as its id.
	 */
	public static void writeEntityInstance(EntityInstance inst, XmlStringWriter xw, AssessResult result) {
		Entity ent = inst.getEntity();
		boolean writeProps = result.getConfig().showProperties();
		
		xw.openElement(ent.getName(), new String[]{"id"}, new String[]{inst.getName()});
		AssessEntityInstance assessInst = null;
		try {
			// An instance the session created but the request did not contain is only logged; with
			// assessInst left null it gets no decision reports and is written purely from session
			// values.
			assessInst = result.getData().getInstance(new AssessEntityInstanceIdentifier(ent.getName(), inst.getName()));
		} catch (UnknownEntityInstanceException ex) {
			Logger.getLogger(SpecificResponseWriter10.class).info("Found entity instance '"+ent.getName()+"["+inst.getName()+"]' that wasn't provided in the request.");
		}
		Map attrOutcomes = null;
		
		if (assessInst != null) {
			attrOutcomes = assessInst.getAttributeOutcomes();
			// Requested outcomes come first, and each carries its decision report.
			for (Object obj : attrOutcomes.values()) {
				AttributeOutcome outcome = (AttributeOutcome)obj;
				writeAttribute(ent.getAttribute(outcome.getId()), inst, xw, outcome.getResult(), writeProps);
			}
		}
		
		for (Object obj : ent.getAttributes()) {
			Attribute attr = (Attribute)obj;
			// Unknown and inferred values are left out here, and so is any attribute whose name is
			// a key in the outcome map, so an attribute requested as an outcome is written once,
			// with its report.
			if (attr.isUnknown(inst) || attr.isInferred(inst) || (attrOutcomes != null && attrOutcomes.containsKey(attr.getName())))
				continue;
			
			writeAttribute(attr, inst, xw, null, writeProps);
		}
		
		
		// Relationships go into a scratch writer with the same prefix, because whether anything
		// gets written is only known after both loops below.
		XmlStringWriter xwRel = new XmlStringWriter();
		xwRel.setCurrentPrefix(xw.getCurrentPrefix());
		
		boolean hasContent = false;
		xwRel.openElement("relationships");
		
		if (assessInst != null) {
			for(Object obj : assessInst.getRelationOutcomes().values()) {
				hasContent = true;
				RelationshipOutcome outcome = (RelationshipOutcome)obj;
				String id = outcome.getId();
				writeRelationship(ent.getRelationship(id), inst, xwRel, outcome.getResult(), writeProps);
			}
		}
		
		for (Object obj : ent.getRelationships()) {
			Relationship rel = (Relationship)obj;
			// A relationship is written only when it is known and either set by the user or the
			// primary direction of a containment relationship, and it is not already written above
			// as a requested outcome.
			if (!rel.isKnown(inst) || !(rel.isUserSet(inst) || (rel.isContainmentRelationship() && rel.isPrimaryDirection()))
					|| (assessInst != null && assessInst.getRelationOutcomes().containsKey(rel.getName())))
				continue;
			
			hasContent = true;
			writeRelationship(rel, inst, xwRel, null, writeProps);
		}
		
		xwRel.closeElement("relationships");
		
		// Without any relationship output the buffered relationships element is discarded, so the
		// entity carries no empty relationships element.
		if (hasContent)
			xw.rawWrite(xwRel.toString());
		
		if (writeProps)
			AssessXmlUtils10.writeProperties(ent.getProperties(), xw);
		
		xw.closeElement(ent.getName());
	}
	
	public static void writeAttribute(Attribute attr, EntityInstance inst, XmlStringWriter xw, AssessDecisionReport dr, boolean writeProps) {
		try {
			// The type attribute comes from the attribute's value type, and the value is then
			// written in the form that matches that type.
			xw.openElement(attr.getName(), new String[]{"type"}, new String[]{AssessXmlUtils10.getTypeString(attr.getValueType())});
			AssessXmlUtils10.writeAttributeValue(attr.getValue(inst), attr.getValueType(), xw);
			
			if (writeProps) 
				AssessXmlUtils10.writeProperties(attr.getProperties(), xw);
			
			if (dr != null)
				AssessXmlUtils10.writeDecisionReport(dr, xw, writeProps);
		
			xw.closeElement(attr.getName());
		} catch (IllegalArgumentException ex) {
			// A bad value is rethrown as a serialization error naming the attribute and the
			// entity[instance] it belongs to.
			throw new DeterminationsServerSerializationException("error writing attribute '"+attr.getName()+"' in entity '"+inst.getEntity().getName()+"["+inst.getName()+"], "+ex.getMessage(), ex);
		}
	}
	
	public static void writeRelationship(Relationship rel, EntityInstance srcInst, XmlStringWriter xw, AssessDecisionReport dr, boolean writeProps) {
		List targets = null;

		// Only inferred relationships get a state attribute: uncertain takes precedence, then
		// known, and anything else is unknown.
		if (rel.isInferred()) {
			String state = "unknown";
			if (rel.isUncertain(srcInst)) state = "uncertain";
			else if (rel.isKnown(srcInst)) state = "known";
			// For example, an uncertain inferred relationship lists only its known targets, while
			// a known one lists all of them.
			if (!state.equals("known"))
				targets = rel.getKnownTargets(srcInst);
			else
				targets = rel.getAllTargets(srcInst);

			xw.openElement(rel.getName(), new String[]{"state"}, new String[]{state});
		} else {
			xw.openElement(rel.getName());
			targets = rel.getAllTargets(srcInst);
		}

		// Each target is written as an empty target element whose entity-id is the target
		// instance's name.
		if (targets != null)
			for (Object obj : targets)
				xw.writeElement("target", new String[]{"entity-id"}, new String[]{((EntityInstance)obj).getName()}, null);

		if (writeProps)
			AssessXmlUtils10.writeProperties(rel.getProperties(), xw);

		if (dr != null)
			AssessXmlUtils10.writeDecisionReport(dr, xw, writeProps);

		xw.closeElement(rel.getName());
	}
	
}
