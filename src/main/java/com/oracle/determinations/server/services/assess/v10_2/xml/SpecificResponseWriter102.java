/*
 * Writes a completed assess session as assess-response XML in which each element is named after
 * the rulebase item it holds. Entity instances take the entity name with an id attribute, child
 * sets are wrapped in list-<entity> elements, and attributes and relationships take their own
 * names. writeResponse returns an error fault instead when error events were raised. Otherwise
 * writeInstanceContent walks the session from the global instance and recurses through
 * writeChildEntitySet and writeEntityInstance. The outcomes recorded in the request's AssessData
 * decide which items carry an inferred flag and a decision report.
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

public class SpecificResponseWriter102 implements AssessResponseWriter {

    public SpecificResponseWriter102() {
    }

    public XmlStringWriter writeResponse(final AssessAction action,
            final AssessResult result, final String xmlRulebaseId) {

        // Any error event turns the whole response into a fault document; no partial results are
        // written.
        if (result.getErrorEvents().size() > 0) {
            return AssessXmlUtils102.writeErrorEventFault(action,
                    result.getErrorEvents(), result.getConfig().showEvents());
        }

        final XmlStringWriter xw = new XmlStringWriter();
        xw.setCurrentPrefix(action.getParentService().getNamspacePrefix());
        xw.openElement("assess-response");

        if (result.getConfig().showEvents()) {
            AssessXmlUtils102.writeAssessResponseEvents(result, xw);
        }

        // The global instance is written without an id. Its properties come from the rulebase's
        // global entity and follow the instance content, so they sit last inside global-instance.
        xw.openElement("global-instance");
        writeInstanceContent(xw, result.getSession().getGlobalEntityInstance(),
                result.getData(), result.getConfig().showProperties());
        if (result.getConfig().showProperties()) {
            AssessXmlUtils10.writeProperties(result.getSession().getRulebase().getGlobalEntity().getProperties(), xw);
        }
        xw.closeElement("global-instance");
        xw.closeElement("assess-response");

        return xw;
    }

    /**
     * A list element is written when the parent has at least one child of childEnt or its
     * containment for that entity is complete. An empty list-<entity> therefore states there are
     * no children, while an unknown set is left out entirely. For example, no children with
     * incomplete containment writes nothing, and no children with complete containment writes an
     * empty list.
     */
    public static void writeChildEntitySet(final XmlStringWriter xw,
            final EntityInstance parentInst, final Entity childEnt,
            final AssessData data, final boolean showProps) {

        final List childInsts = parentInst.getChildren(childEnt);
        final boolean writeChildren =
                (childInsts.size() > 0) || parentInst.isContainmentComplete(childEnt);

        if (writeChildren) {
            xw.openElement("list-" + childEnt.getName());
            for (final Object obj : childInsts) {
                writeEntityInstance(xw, (EntityInstance) obj, data, showProps);
            }
            if (showProps) {
                AssessXmlUtils10.writeProperties(childEnt.getProperties(), xw);
            }
            xw.closeElement("list-" + childEnt.getName());
        }
    }

    /**
     * The element is named after the entity and carries the instance name as its id, the same
     * shape SpecificSessionDataParser102 reads.
     */
    public static void writeEntityInstance(final XmlStringWriter xw,
            final EntityInstance inst, final AssessData data,
            final boolean showProps) {

        xw.openElement(inst.getEntity().getName(),
                new String[] {"id"},
                new String[] {inst.getName()});
        writeInstanceContent(xw, inst, data, showProps);
        xw.closeElement(inst.getEntity().getName());
    }

    /**
     * state is known when the relationship is known for inst, otherwise uncertain when it is
     * uncertain, and otherwise unknown. The inferred attribute is added only when the request
     * asked for an outcome.
     */
    public static void writeRelationship(final XmlStringWriter xw,
            final EntityInstance inst, final Relationship rel,
            final RelationshipOutcome outcome, final boolean showProps) {


        final XmlAttributes attrs = new XmlAttributes(2);
        String state = "unknown";
        if (rel.isKnown(inst)) {
            state = "known";
        } else if (rel.isUncertain(inst)) {
            state = "uncertain";
        }

        attrs.add("state", state);
        if (outcome != null) {
            attrs.add("inferred", AttributeValueFormatUtils.toXmlString(rel.isInferred(inst), (byte) 1));
        }
        // An unknown relationship with no outcome is dropped, while one with an outcome is still
        // written with its state so the requested result appears in the response.
        boolean writeRelationship = rel.isKnown(inst) || rel.isInferred() || outcome != null;

        if (writeRelationship) {

            xw.openElement(rel.getName(), attrs);
            // Targets are reduced to instance names before being handed to
            // writeRelationshipTargets.
            final List targets = new ArrayList();
            for (final Object obj : rel.getKnownTargets(inst)) {
                targets.add(((EntityInstance) obj).getName());
            }
            AssessXmlUtils102.writeRelationshipTargets(targets, xw);
            if (showProps) {
                AssessXmlUtils10.writeProperties(rel.getProperties(), xw);
            }
            if (outcome != null) {
                AssessXmlUtils102.writeDecisionReport(outcome.getResult(), xw,
                        showProps);
            }
            xw.closeElement(rel.getName());
        }
    }

    /**
     * Unlike writeRelationship, this writes the element whatever the value's state; the callers
     * choose which attributes reach it. Inside the element the value comes first, then properties,
     * then any decision report.
     */
    public static void writeAttribute(final XmlStringWriter xw,
            final EntityInstance inst, final Attribute attr,
            final AttributeOutcome outcome, final boolean showProps) {

        final XmlAttributes attrs = new XmlAttributes(2);
        attrs.add("type", AssessXmlUtils10.getTypeString(attr.getValueType()));
        if (outcome != null) {
            attrs.add("inferred", AttributeValueFormatUtils.toXmlString(attr.isInferred(inst), (byte) 1));
        }
        xw.openElement(attr.getName(), attrs);
        AssessXmlUtils10.writeAttributeValue(attr.getValue(inst), attr.getValueType(),
                xw);
        if (showProps) {
            AssessXmlUtils10.writeProperties(attr.getProperties(), xw);
        }
        if (outcome != null) {
            AssessXmlUtils102.writeDecisionReport(outcome.getResult(), xw,
                    showProps);
        }
        xw.closeElement(attr.getName());
    }

    /**
     * Writes in a fixed order: attributes with requested outcomes, then other attributes with
     * known, non-inferred values, then the relationships block, then one list per child entity.
     * The request's instance is looked up by identifier. When the engine holds an instance the
     * request lacked, the lookup fails, the case is logged, and the instance is written with no
     * outcomes.
     */
    private static void writeInstanceContent(final XmlStringWriter xw,
            final EntityInstance inst, final AssessData data,
            final boolean showProps) {

        final Entity ent = inst.getEntity();
        AssessEntityInstance assessInst = null;
        try {
            assessInst = data.getInstance(new AssessEntityInstanceIdentifier(inst));
        } catch (final UnknownEntityInstanceException ex) {
            // the instance was not in the request; log it and carry on
            Logger.getLogger(SpecificResponseWriter102.class).info(
                    "Found entity instance '" + ent.getName() + "[" + inst.getName()
                    + "]' that wasn't provided in the request.");
        }

        // Requested outcomes come first, in the map's iteration order, each resolved to its
        // rulebase attribute by the outcome id.
        if (assessInst != null) {
            for (final Object obj : assessInst.getAttributeOutcomes().values()) {
                final AttributeOutcome outcome = (AttributeOutcome) obj;
                final Attribute attr = ent.getAttribute(outcome.getId());
                writeAttribute(xw, inst, attr, outcome, showProps);
            }
        }
        /*
         * output any attributes that had values which were set affirmatively
         * before the assess call.
         */
        for (final Object obj : ent.getAttributes()) {
            final Attribute attr = (Attribute) obj;
            // Attributes already written as outcomes are skipped by name so none appears twice.
            // Inferred and unknown values are left out, so an inferred value appears only when an
            // outcome asked for it.
            if (!attr.isInferred(inst) && !attr.isUnknown(inst)
                    && (assessInst == null || !assessInst.getAttributeOutcomes().containsKey(attr.getName()))) {
                writeAttribute(xw, inst, attr, null, showProps);
            }
        }

        // Relationships go into a separate buffer so the relationships wrapper can be dropped when
        // no relationship was written; hasContent records whether any was.
        final XmlStringWriter xwRel = new XmlStringWriter();
        xwRel.setCurrentPrefix(xw.getCurrentPrefix());

        boolean hasContent = false;
        xwRel.openElement("relationships");

        if (assessInst != null) {
            for (final Object obj : assessInst.getRelationOutcomes().values()) {
                final RelationshipOutcome outcome = (RelationshipOutcome) obj;
                final Relationship rel = ent.getRelationship(outcome.getId());
                writeRelationship(xwRel, inst, rel, outcome, showProps);
                hasContent = true;
            }
        }

        /*
         * output any relationships that had values which were set affirmatively
         * before the assess call.
         */
        for (final Object obj : ent.getRelationships()) {
            final Relationship rel = (Relationship) obj;
            // Only known, user-set, non-containment relationships without an outcome are added
            // here, so each one is written at most once per instance.
            if (!rel.isContainmentRelationship() && rel.isKnown(inst)
                    && rel.isUserSet(inst)
                    && (assessInst == null || !assessInst.getRelationOutcomes().containsKey(rel.getName()))) {
                writeRelationship(xwRel, inst, rel, null, showProps);
                hasContent = true;
            }
        }

        xwRel.closeElement("relationships");
        if (hasContent) {
            // The buffered block is copied only after it is closed, placing it after the
            // attributes and before the child lists.
            xw.rawWrite(xwRel);
        }

        // Child sets come last, and each recursion through writeEntityInstance repeats this layout
        // for the children.
        for (final Object obj : ent.getChildEntities()) {
            final Entity childEnt = (Entity) obj;
            writeChildEntitySet(xw, inst, childEnt, data, showProps);
        }

    }
}
