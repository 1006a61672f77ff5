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
import com.oracle.determinations.server.assess.data.AssessOutcome;
import com.oracle.determinations.server.assess.data.AssessRuleEvent;
import com.oracle.determinations.server.assess.data.RelationshipOutcome;
import com.oracle.determinations.server.exceptions.DeterminationsServerSerializationException;
import com.oracle.determinations.server.exceptions.UnknownEntityInstanceException;
import com.oracle.determinations.server.services.assess.AssessAction;
import com.oracle.determinations.server.services.assess.AssessResponseWriter;
import com.oracle.determinations.server.util.format.AttributeValueFormatUtils;
import com.oracle.determinations.server.util.xml.XmlStringWriter;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Writes an assess response suitable for mid-tier use.
 */
public final class GenericResponseWriter10 implements AssessResponseWriter {
    
    public GenericResponseWriter10() {}
    
    /**
     * Any error event turns the whole reply into a fault with no session data. So when writeEvents
     * is reached from this method, it never has error events to write.
     */
    public XmlStringWriter writeResponse(AssessAction action, AssessResult result, String xmlRulebaseId) {
        // generate event fault if present
        if (result.getErrorEvents().size() > 0) return AssessXmlUtils10.writeErrorEventFault(action, result.getErrorEvents());
        
        // generate result
        XmlStringWriter xw = new XmlStringWriter();
        // The prefix is set before anything is opened, so it applies from the root element on.
        xw.setCurrentPrefix(action.getParentService().getNamspacePrefix());
        
        // create output structure
        xw.openElement("assess-response");          
        writeEvents(xw, result);
        Session session = result.getSession();
        xw.openElement("session-data");
            // The global entity is written first and skipped in the loop below, so it appears
            // exactly once, ahead of every other entity type.
            writeEntityList(xw, session.getRulebase().getGlobalEntity(), result);
            for (Object obj : session.getRulebase().getEntities()) {
                Entity ent = (Entity)obj;
                if (!ent.isGlobal()) writeEntityList(xw, ent, result);
            }
        xw.closeElement("session-data");
        xw.closeElement("assess-response");
        return xw;
    }
    
    /**
     * Write out the rule events.
     *
     * @param xw The xml string writer in use
     * @param result The assessment result
     */
    public static void writeEvents(XmlStringWriter xw, AssessResult result) {
        // determine if we should write out the event information, and if there are any events
        if (!result.getConfig().showEvents()) return;
        // An empty 'events' element is never written. When showEvents is off, or there are no
        // events of any kind, the element is left out entirely.
        if (result.getErrorEvents().size()+result.getGenericEvents().size()+result.getWarningEvents().size() <= 0) return;
        
        // write it out
        xw.openElement("events");
        // Errors come first, then warnings, then generic events. Within each kind, the result's
        // own order is kept.
        for (Object obj : result.getErrorEvents()) AssessXmlUtils10.writeEvent((AssessRuleEvent)obj, xw, result.getConfig().showProperties());
        for (Object obj : result.getWarningEvents()) AssessXmlUtils10.writeEvent((AssessRuleEvent)obj, xw, result.getConfig().showProperties());
        for (Object obj : result.getGenericEvents()) AssessXmlUtils10.writeEvent((AssessRuleEvent)obj, xw, result.getConfig().showProperties());
        xw.closeElement("events");
    }
    
    /**
     * Writes out a list of zero or more entities of the specified type.
     *
     * @param xw The xml string writer in use.
     * @param ent The entity for which to write all instances.
     * @param result The result of the assessment session.
     */
    public static void writeEntityList(XmlStringWriter xw, Entity ent, AssessResult result) {
        
        Collection insts = ent.getEntityInstances(result.getSession());
        // A null or empty instance collection writes nothing at all, not even an empty
        // 'list-entity'.
        if (insts == null || insts.size() <= 0) return;
        
        // 'collected' is written as true for every list.
        xw.openElement("list-entity", new String[] { "collected", "entity-type" }, new String[] { AttributeValueFormatUtils.toXmlString(Boolean.TRUE, (byte) 1), ent.getName() } );
        
        for (Object obj : insts) writeEntityInstance(xw, (EntityInstance)obj, result);
        xw.closeElement("list-entity");
    }
    
    /**
     * Write a single entity instance.
     *
     * @param xw The xml string writer in use.
     * @param inst The entity instance to write.
     * @param result The result of the assessment session.
     */
    public static void writeEntityInstance(XmlStringWriter xw, EntityInstance inst, AssessResult result) {
        // Output order inside 'entity' is: requested outcome attributes with their decision
        // reports, then known non-inferred attributes, then relationships, then properties.
        xw.openElement("entity", new String[] { "id" }, new String[] { inst.getName() });
        Entity ent = inst.getEntity();
        boolean writeProps = result.getConfig().showProperties();
        AssessEntityInstance assessInst = null;
        
        // look up the request data for this instance
        try {
            // If the instance was not in the request, assessInst stays null. The instance is then
            // written with its known attributes and relationships only, with no outcomes.
            assessInst = result.getData().getInstance(new AssessEntityInstanceIdentifier(ent.getName(), inst.getName()));
        }
        catch (UnknownEntityInstanceException ex) {
            // the instance wasn't part of the request; log it and carry on without outcomes
            Logger.getLogger(GenericResponseWriter10.class).info("Found entity instance '"+ent.getName()+"["+inst.getName()+"]' that wasn't provided in the request.");
        }
        if (assessInst != null) {
            for (Object obj : assessInst.getAttributeOutcomes().values()) {
                AssessOutcome outcome = (AssessOutcome)obj;
                
                Attribute attr = ent.getAttribute(outcome.getId());
                // An outcome naming an attribute the entity lacks aborts the whole response; the
                // outcome is not skipped.
                if (attr == null) throw new DeterminationsServerSerializationException("outcome attribute '"+outcome.getId()+"' does not exist in entity '"+ent.getName()+"'");
                
                writeAttribute(xw, inst, attr, outcome.getResult(), writeProps);
            }
        }
        
        // write all of the known and user-set attributes
        for (Object obj : ent.getAttributes()) {
            Attribute attr = (Attribute)obj;
            
            // Inferred attributes appear only when requested as outcomes above, and unknown ones
            // are never written here. No decision report is attached on this path.
            if (!attr.isInferred(inst) && !attr.isUnknown(inst)
                    && (assessInst == null || !assessInst.getAttributeOutcomes().containsKey(attr.getName()))) {
                writeAttribute(xw, inst, attr, null, writeProps);
            }
        }
        
        // write out instance relationships
        XmlStringWriter xwRel = new XmlStringWriter();
        // Relationships go to a separate writer with the same prefix, so the 'relationships'
        // wrapper can be dropped when nothing is written into it. Its text is copied into xw only
        // when hasContent is set.
        xwRel.setCurrentPrefix(xw.getCurrentPrefix());
        boolean hasContent = false;
        xwRel.openElement("relationships");
        if (assessInst != null) {
            for (Object obj : assessInst.getRelationOutcomes().values()) {
                writeRelationshipOutcome(xwRel, inst, (RelationshipOutcome)obj, writeProps);
                hasContent = true;
            }
        }
        
        // write all of the known and user-set relationships
        for (Object obj : ent.getRelationships()) {
            Relationship rel = (Relationship)obj;
            
            if (!rel.isKnown(inst)) continue;
            // A known relationship is written only if the user set it, or if it is a containment
            // relationship in the primary direction. Any other known relationship is left out.
            if (!rel.isUserSet(inst) && !(rel.isContainmentRelationship() && rel.isPrimaryDirection())) continue;   // only output user-set or primary containment relationships
            if (assessInst != null && assessInst.getRelationOutcomes().containsKey(rel.getName())) continue;
            writeRelationship(xwRel, inst, rel, writeProps);
            hasContent = true;
        }
        xwRel.closeElement("relationships");
        if (hasContent) xw.rawWrite(xwRel.toString());
        
        // write out instance properties
        if (result.getConfig().showProperties()) AssessXmlUtils10.writeProperties(ent.getProperties(), xw);
        xw.closeElement("entity");
        
    }
    
    /**
     * Write a single inferred attribute of an entity instance, with the given decision report.
     *
     * @param xw The xml string writer in use.
     * @param inst The entity instance.
     * @param attr The attribute to write.
     * @param dr The result of the attribute on the instance.
     * @param writeProps True to write out any property information, false to skip.
     */
    public static void writeAttribute(XmlStringWriter xw, EntityInstance inst, Attribute attr, AssessDecisionReport dr, boolean writeProps) {
        // Order inside 'attribute' is value, then properties, then decision report. The report is
        // written only when the caller passes a non-null dr, which in this class happens only for
        // outcome attributes.
        xw.openElement("attribute", new String[] { "id", "inferencing-type", "type" }, new String[] { attr.getName(), AssessXmlUtils10.getInferencingTypeString(attr.getInferencingType()), AssessXmlUtils10.getTypeString(attr.getValueType()) });
        AssessXmlUtils10.writeAttributeValue(attr.getValue(inst), attr.getValueType(), xw);
        if (writeProps) AssessXmlUtils10.writeProperties(attr.getProperties(), xw);
        if (dr != null) AssessXmlUtils10.writeDecisionReport(dr, xw, writeProps);
        xw.closeElement("attribute");
    }
    
    /**
     * Writes a single relationship of an entity instance.
     * 
     * @param xw The xml string writer in use.
     * @param inst The entity instance.
     * @param rel The relationship to write.
     * @param writeProps True to write out any property information, false to skip.
     */
    public static void writeRelationship(XmlStringWriter xw, EntityInstance inst, Relationship rel, boolean writeProps) {
        xw.openElement("relationship", new String[] { "name" }, new String[] { rel.getName() });
        
        // In this class this method is called only for relationships already known on the
        // instance, so every target is listed.
        for (Object obj : rel.getAllTargets(inst)) xw.writeElement("target", new String[] { "entity-id" }, new String[] { ((EntityInstance)obj).getName() }, null);
        
        if (writeProps) AssessXmlUtils10.writeProperties(rel.getProperties(), xw);
        
        xw.closeElement("relationship");
    }
    
    /**
     * Write a single relationship outcome for an entity instance.
     *
     * @param xw The xml string writer to use.
     * @param srcInst The entity instance.
     * @param outcome The relationship outcome to write.
     * @param writeProps True to write out any property information, false to skip.
     */
    public static void writeRelationshipOutcome(XmlStringWriter xw, EntityInstance srcInst, RelationshipOutcome outcome, boolean writeProps) {
        Relationship rel = srcInst.getEntity().getRelationship(outcome.getId());
        if (rel == null) throw new DeterminationsServerSerializationException("outcome relationship '"+outcome.getId()+"' does not exist in entity '"+srcInst.getEntity().getName()+"'");
        
        // Uncertain takes precedence over known. A relationship that is neither stays 'unknown'.
        String state = "unknown";
        if (rel.isUncertain(srcInst)) state = "uncertain";
        else if (rel.isKnown(srcInst)) state = "known";
        
        List targets = null;
        // For uncertain or unknown relationships only the known targets are listed, which may be a
        // partial set. A null list writes no targets.
        if (!state.equals("known")) targets = rel.getKnownTargets(srcInst);    // if the relationship is uncertain, there might still be some known targets we could output
        else targets = rel.getAllTargets(srcInst);
        
        xw.openElement("relationship", new String[] { "name", "state" }, new String[] { rel.getName(), state });
        if (targets != null) {
            for (Object obj : targets) xw.writeElement("target", new String[] { "entity-id" }, new String[] { ((EntityInstance)obj).getName() }, null);
        }
        if (writeProps) AssessXmlUtils10.writeProperties(rel.getProperties(), xw);
        // Unlike an attribute, a relationship outcome always gets a decision report.
        AssessXmlUtils10.writeDecisionReport(outcome.getResult(), xw, writeProps);
        xw.closeElement("relationship");
    }
}
