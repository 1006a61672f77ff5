/*
 * Builds the XML body of an assess response from an engine session and the request data. If the
 * result holds any error events, the response is replaced by the SOAP fault from
 * AssessXmlUtils102. Otherwise an assess-response is written, with optional events followed by a
 * global-instance. Its content comes from writeInstanceContent, which recurses through
 * writeEntitySet and writeEntityInstance down the containment tree. AssessData links each engine
 * instance back to the request so that requested outcomes can be found and written with their
 * decision reports.
 */
package com.oracle.determinations.server.services.assess.v10_2.xml;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.server.assess.AssessResult;
import com.oracle.determinations.server.assess.data.AssessData;
import com.oracle.determinations.server.assess.data.AssessEntityInstance;
import com.oracle.determinations.server.assess.data.AssessEntityInstanceIdentifier;
import com.oracle.determinations.server.assess.data.AttributeOutcome;
import com.oracle.determinations.server.assess.data.RelationshipOutcome;
import com.oracle.determinations.server.exceptions.UnknownEntityInstanceException;
import com.oracle.determinations.server.services.assess.AssessAction;
import com.oracle.determinations.server.services.assess.AssessResponseWriter;
import com.oracle.determinations.server.services.assess.v10_0.xml.AssessXmlUtils10;
import com.oracle.determinations.server.util.format.AttributeValueFormatUtils;
import com.oracle.determinations.server.util.xml.XmlAttributes;
import com.oracle.determinations.server.util.xml.XmlStringWriter;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Has no fields. Apart from writeResponse, every method is static, so the recursive helpers can be
 * called without an instance.
 */
public class GenericResponseWriter102 implements AssessResponseWriter
{
    /**
     * Error events are checked first. Any error event turns the whole reply into a fault, and no
     * instance data is written.
     */
    public XmlStringWriter writeResponse(AssessAction action, AssessResult result,
                                         String xmlRulebaseId)
    {
        if (result.getErrorEvents().size() > 0) {
            return AssessXmlUtils102.writeErrorEventFault(action,
                                                          result.getErrorEvents(),
                                                          result.getConfig().showEvents());
        }

        XmlStringWriter xw = new XmlStringWriter();
        xw.setCurrentPrefix(action.getParentService().getNamspacePrefix());

        xw.openElement("assess-response");

        // Events are written only when the configuration asks for them. writeAssessResponseEvents
        // also reads the same flag to decide whether event decision reports include properties.
        if (result.getConfig().showEvents()) {
            AssessXmlUtils102.writeAssessResponseEvents(result, xw);
        }

        xw.openElement("global-instance");
        writeInstanceContent(xw, result.getSession().getGlobalEntityInstance(),
                             result.getData(), result.getConfig().showProperties());

        // The global entity's properties are written after all of its content but still inside
        // global-instance.
        if (result.getConfig().showProperties()) {
            AssessXmlUtils10.writeProperties(result.getSession().getRulebase().getGlobalEntity().getProperties(),
                                             xw);
        }

        xw.closeElement("global-instance");
        xw.closeElement("assess-response");

        return xw;
    }

    /**
     * The entity element is written when the parent has child instances of this entity, or when
     * its containment is complete. A complete but empty set therefore appears as an entity element
     * with no instances, while an incomplete empty set is omitted. Properties follow the
     * instances.
     */
    public static void writeEntitySet(XmlStringWriter xw, EntityInstance parent, Entity childEnt,
                                      AssessData data, boolean showProps)
    {
        List children = parent.getChildren(childEnt);
        boolean writeChildren = children.size() > 0 ||
                                parent.isContainmentComplete(childEnt);

        if (writeChildren) {
            xw.openElement("entity",
                           new String[] {"id"},
                           new String[] {childEnt.getName()});

            for (Object obj : children) {
                writeEntityInstance(xw, (EntityInstance) obj, data, showProps);
            }

            if (showProps) {                
                AssessXmlUtils10.writeProperties(childEnt.getProperties(), xw);
            }

            xw.closeElement("entity");
        }
    }

    /**
     * Together with writeEntitySet and writeInstanceContent, this forms a mutual recursion, so
     * nesting depth follows the containment tree.
     */
    public static void writeEntityInstance(XmlStringWriter xw, EntityInstance inst,
                                           AssessData data, boolean showProps)
    {
        xw.openElement("instance",
                       new String[] {"id"},
                       new String[] {inst.getName()});
        writeInstanceContent(xw, inst, data, showProps);
        xw.closeElement("instance");
    }

    /**
     * The inferred flag and the decision report are written only when the attribute has a
     * requested outcome. The element's order is value, then properties, then the report.
     */
    public static void writeAttribute(XmlStringWriter xw, EntityInstance inst, Attribute attr,
                                      AttributeOutcome outcome, boolean showProps)
    {
        XmlAttributes xmlAttrs = new XmlAttributes(3);
        xmlAttrs.add("id", attr.getName());
        xmlAttrs.add("type", AssessXmlUtils10.getTypeString(attr.getValueType()));

        if (outcome != null) {
            xmlAttrs.add("inferred", AttributeValueFormatUtils.toXmlString(attr.isInferred(inst),
                                                            (byte) 1));
        }

        xw.openElement("attribute", xmlAttrs);
        AssessXmlUtils10.writeAttributeValue(attr.getValue(inst), attr.getValueType(), xw);

        if (showProps) {
            AssessXmlUtils10.writeProperties(attr.getProperties(), xw);
        }

        if (outcome != null) {
            AssessXmlUtils102.writeDecisionReport(outcome.getResult(), xw, showProps);
        }

        xw.closeElement("attribute");
    }

    public static void writeRelationship(XmlStringWriter xw, EntityInstance inst, Relationship rel,
                                         RelationshipOutcome outcome, boolean showProps)
    {
        XmlAttributes xmlAttrs = new XmlAttributes(3);
        xmlAttrs.add("id", rel.getName());

        // The state starts as unknown and becomes uncertain when that test holds. Known is checked
        // last, so it overrides uncertain.
        String state = "unknown";
        if (rel.isUncertain(inst)) {
            state = "uncertain";
        }

        if (rel.isKnown(inst)) {
            state = "known";
        }

        xmlAttrs.add("state", state);
        if (outcome != null) {
            xmlAttrs.add("inferred", AttributeValueFormatUtils.toXmlString(rel.isInferred(inst),
                                                            (byte) 1));
        }

        // When neither test holds, nothing is written for this relationship, even if an outcome
        // was requested.
        boolean writeRelationship = rel.isKnown(inst) || rel.isInferred();

        if (writeRelationship) {
            xw.openElement("relationship", xmlAttrs);
            
            List targetNames = new ArrayList();
            List targets = rel.getKnownTargets(inst);
            // If there is no target list, no target elements are written, though properties and
            // any report still follow.
            if (targets != null) {
                for (Object obj : targets) {
                    targetNames.add(((EntityInstance) obj).getName());
                }

                AssessXmlUtils102.writeRelationshipTargets(targetNames, xw);
            }

            if (showProps) {
                AssessXmlUtils10.writeProperties(rel.getProperties(), xw);
            }

            if (outcome != null) {
                AssessXmlUtils102.writeDecisionReport(outcome.getResult(), xw, showProps);
            }

            xw.closeElement("relationship");
        }
    }

    public static void writeInstanceContent(XmlStringWriter xw, EntityInstance inst,
                                            AssessData data, boolean showProps)
    {
        // If the request provided this instance, its requested outcomes are
        //  written first; then the known, non-inferred attributes and
        //  relationships, and finally the child entities.

        Entity ent = inst.getEntity();
        // Instances that the request did not supply make the lookup throw. The exception is logged
        // at info level, and assessInst stays null, so the instance is written with no outcomes.
        AssessEntityInstance assessInst = null;
        try {
            assessInst = data.getInstance(new AssessEntityInstanceIdentifier(inst));
        } catch (UnknownEntityInstanceException ex) {
            Logger.getLogger(SpecificResponseWriter102.class)
                  .info("Found entity instance '" + ent.getName() + "[" + inst.getName()
                        + "]' that wasn't provided in the request.");
        }

        if (assessInst != null) {
            // Attributes with outcomes
            for (Object obj : assessInst.getAttributeOutcomes().values()) {
                AttributeOutcome outcome = (AttributeOutcome) obj;
                // The outcome id is used as the attribute name to find the engine attribute on
                // this instance's entity.
                Attribute attr = ent.getAttribute(outcome.getId());

                writeAttribute(xw, inst, attr, outcome, showProps);
            }
        }

        // Attributes that already have an outcome are skipped by name, so each attribute is
        // written at most once per instance.
        for (Object obj : ent.getAttributes()) {
            Attribute attr = (Attribute) obj;

            // Skip unknown and inferred attributes
            if (!attr.isUnknown(inst) && !attr.isInferred(inst) &&
                (assessInst == null || !assessInst.getAttributeOutcomes().containsKey(attr.getName()))) {
                writeAttribute(xw, inst, attr, null, showProps);
            }
        }

        // Same for relationships
        if (assessInst != null) {
            for (Object obj : assessInst.getRelationOutcomes().values()) {
                RelationshipOutcome outcome = (RelationshipOutcome) obj;
                Relationship rel = ent.getRelationship(outcome.getId());

                writeRelationship(xw, inst, rel, outcome, showProps);
            }
        }

        // Containment relationships are skipped because their children are written as entity sets
        // below. Outcome relationships are skipped by name, so none is written twice.
        for (Object obj : ent.getRelationships()) {
            Relationship rel = (Relationship) obj;

            // Skip containment, unknown and inferred relationships
            if (!rel.isContainmentRelationship() && rel.isKnown(inst) &&
                !rel.isInferred(inst) &&
                (assessInst == null || !assessInst.getRelationOutcomes().containsKey(rel.getName()))) {
                writeRelationship(xw, inst, rel, null, showProps);
            }
        }

        // Children entities
        for (Object obj : ent.getChildEntities()) {
            // Each child entity is written as an entity set. That set may be omitted when it is
            // empty and incomplete.
            writeEntitySet(xw, inst, (Entity) obj, data, showProps);
        }
    }
}
