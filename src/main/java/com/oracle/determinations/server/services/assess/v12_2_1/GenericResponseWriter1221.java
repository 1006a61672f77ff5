/*
 * Turns an assess result into an XML response held in an XMLStringBufferWriter. writeResponse
 * first checks for error events; if there are any, it writes them as fault detail and throws a
 * SOAP fault instead of building a response. Otherwise it writes optional rulebase version info
 * and events, then the global instance. The global instance is written by a recursion that runs
 * writeInstanceContent, then writeEntitySet, then writeEntityInstance, then writeInstanceContent
 * again down the containment tree. Requested outcomes add decision reports, which
 * writeDecisionReportNode writes recursively. Every helper closes each element it opens, so
 * callers get the writer back at the nesting level they passed in.
 */
package com.oracle.determinations.server.services.assess.v12_2_1;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.RuleTag;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.assess.AssessResult;
import com.oracle.determinations.server.assess.data.AssessAttributeDecisionNode;
import com.oracle.determinations.server.assess.data.AssessData;
import com.oracle.determinations.server.assess.data.AssessDecisionNode;
import com.oracle.determinations.server.assess.data.AssessDecisionReport;
import com.oracle.determinations.server.assess.data.AssessEntityInstance;
import com.oracle.determinations.server.assess.data.AssessEntityInstanceIdentifier;
import com.oracle.determinations.server.assess.data.AssessErrorRuleEvent;
import com.oracle.determinations.server.assess.data.AssessReferenceDecisionNode;
import com.oracle.determinations.server.assess.data.AssessRelationshipDecisionNode;
import com.oracle.determinations.server.assess.data.AssessRuleEvent;
import com.oracle.determinations.server.assess.data.AssessWarningRuleEvent;
import com.oracle.determinations.server.assess.data.AttributeOutcome;
import com.oracle.determinations.server.assess.data.OutcomeStyle;
import com.oracle.determinations.server.assess.data.RelationshipOutcome;
import com.oracle.determinations.server.exceptions.CustomSoapFaultException;
import com.oracle.determinations.server.exceptions.UnknownEntityInstanceException;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.RulebaseXmlUtils;
import com.oracle.determinations.server.services.ServiceAction;
import com.oracle.determinations.server.services.assess.AssessResponseWriter;
import com.oracle.determinations.server.services.assess.AssessXmlUtils;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.xml.XMLAttributes;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;

/**
 * Holds no state: all helpers are static and take the writer as an argument, and only
 * writeResponse is an instance method, implementing AssessResponseWriter.
 */
public final class GenericResponseWriter1221 implements AssessResponseWriter {

    /** Writes out an attribute+outcome */
    public static void writeAttribute(XMLStringBufferWriter xw,
                                      EntityInstance inst,
                                      Attribute attr,
                                      AttributeOutcome outcome,
                                      boolean showProps) {
        // writeDecisionReport also needs access to the timezone to write decision report,
        // so pass this down here.
        TimeZone tz = attr.getEntity().getRulebase().getTimeZone();
        // The capacity of 3 covers id, type and the optional inferred flag.
        XMLAttributes xmlAttrs = new XMLAttributes(3);
        xmlAttrs.add("id", attr.getName());
        xmlAttrs.add("type", AssessXmlUtils.getTypeString(attr.getValueType()));
        // The inferred flag is written only when an outcome was requested, so a plain echoed value
        // has just an id and a type.
        if (outcome != null)
            xmlAttrs.add("inferred",
                         AttributeValueXmlUtils.toXmlString(attr.isInferred(inst),
                                                     AttributeType.BOOLEAN,
                                                     tz));

        xw.openElement("attribute", xmlAttrs);
        // The value goes inside the element ahead of any decision report, giving child order value
        // then report.
        AttributeValueXmlUtils.writeAttributeValue(attr.getValue(inst), attr.getValueType(), xw, tz);

        if (outcome != null)
            writeDecisionReport(outcome.getResult(), xw, showProps, tz);

        xw.closeElement("attribute");
    }

    /** Writes out an relationship+outcome */
    public static void writeRelationship(XMLStringBufferWriter xw,
                                         EntityInstance inst,
                                         Relationship rel,
                                         RelationshipOutcome outcome,
                                         boolean showProps) {
        TimeZone tz = inst.getEntity().getRulebase().getTimeZone();
        XMLAttributes xmlAttrs = new XMLAttributes(3);
        xmlAttrs.add("id", rel.getName());

        // The state starts as unknown, uncertain may replace it, and known is tested last so it
        // wins; if the relationship is both uncertain and known, the state is "known".
        String state = "unknown";
        if (rel.isUncertain(inst))
            state = "uncertain";

        if (rel.isKnown(inst))
            state = "known";

        xmlAttrs.add("state", state);

        if (outcome != null)
            xmlAttrs.add("inferred", 
                        AttributeValueXmlUtils.toXmlString(rel.isInferred(inst),
                                                    AttributeType.BOOLEAN, 
                                                    tz));


        // Only write out relationships with known state or have been inferred
        boolean writeRelationship = rel.isKnown(inst) || rel.isInferred();
        // If the relationship is neither known nor inferred, nothing is written at all, not even
        // the decision report for a requested outcome.
        if (writeRelationship) {
            xw.openElement("relationship", xmlAttrs);

            List<String> targetNames = new ArrayList<String>();
            // A null target list writes no target elements, while an empty list reaches
            // writeRelationshipTargets and writes nothing there.
            List<EntityInstance> targets = rel.getKnownTargets(inst);
            if (targets != null) {
                for (EntityInstance entInstance : targets) {
                    targetNames.add(entInstance.getName());
                }
                writeRelationshipTargets(targetNames, xw);
            }

            if ( outcome != null)
                writeDecisionReport(outcome.getResult(), xw, showProps, tz);

            xw.closeElement("relationship");
        }
    }

    /** Writes out error events to the fault detail
     */
    public static XMLStringBufferWriter
    writeErrorEventFaultDetails(ServiceAction action,
                                List<AssessErrorRuleEvent> errorEvents,
                                boolean writeProps) {
        // Builds a separate writer that holds only the fault detail; writeResponse attaches it to
        // the SOAP fault, so it never becomes part of an assess-response.
        XMLStringBufferWriter xw = new XMLStringBufferWriter();
        xw.setCurrentPrefix(action.getParentService().getNamespacePrefix());
        
        xw.openElement("error-response");
        xw.writeElement("code", "assess.request.event.error");
        xw.writeElement("message", "The rulebase generated the following error events");
        xw.openElement("events");
        for (AssessErrorRuleEvent event : errorEvents) {
            // Events are formatted with the action's time zone rather than the rulebase's.
            writeEvent(event, xw, writeProps, action.getTimeZone());
        }
        xw.closeElement("events");
        xw.closeElement("error-response");
        return xw;
    }

    public static void writeAssessResponseEvents( AssessResult result,
                                                  XMLStringBufferWriter xw,
                                                  TimeZone tz) {
        boolean writeProps = result.getConfig().showEvents();
        // The events element is written only when there is at least one warning or generic event;
        // warnings come first, then generic events in list order.
        if ( ( result.getWarningEvents().size() + result.getGenericEvents().size() ) > 0) {
            xw.openElement("events");
            for ( Object event : result.getWarningEvents())
                writeEvent((AssessRuleEvent) event, xw, writeProps, tz);
            for (  Object event : result.getGenericEvents())
                writeEvent((AssessRuleEvent) event, xw, writeProps, tz);
                // don't print error events here, we'll raise a SOAP fault for those.
            xw.closeElement("events");
        }                   
    }

    /** Writes out and event */
    public static void writeEvent(AssessRuleEvent event,
                                  XMLStringBufferWriter xw,
                                  boolean writeProps,
                                  TimeZone tz) {
        // The entity-id, instance-id and name attributes all come from the event's identifier and
        // name, in that order.
        xw.openElement("event", 
                       new String[] { "entity-id", "instance-id", "name" },
                       new String[] { event.getEntityInstanceIdentifier().getEntityId(),
                                      event.getEntityInstanceIdentifier().getInstanceName(),
                                      event.getName() });

        String msg;
        // Error and warning events carry their own message text, while any other event uses its
        // raw parameter string as the message.
        if (event instanceof AssessErrorRuleEvent) {
            msg = ((AssessErrorRuleEvent)event).getMessage();
        }
        else if (event instanceof AssessWarningRuleEvent) {
            msg = ((AssessWarningRuleEvent)event).getMessage();
        }
        else
            msg = event.getParameters();

        xw.writeElement("message", msg);

        // A parameters element is always written, and it is empty when the event has no parsed
        // parameters.
        xw.openElement("parameters");
        for (String param: event.getParsedParameters())
            xw.writeElement("value", param);
        xw.closeElement("parameters");
        // The decision report sits inside the event element; when its style is VALUE_ONLY, nothing
        // is written.
        writeDecisionReport(event.getDecisionReport(), xw, writeProps, tz);
        xw.closeElement("event");
    }

    /** Writes out a decision report from an outcome or event */
    public static void writeDecisionReport(AssessDecisionReport dr,
                                    XMLStringBufferWriter xw,
                                    boolean writeProps,
                                    TimeZone tz) {
        // don't write an empty report
        if (dr.getStyle() != OutcomeStyle.VALUE_ONLY) {
            // The report-style attribute holds the report's own style, written as a string by
            // OutcomeStyle.toString.
            xw.openElement("decision-report", 
                           new String[] { "report-style" },
                           new String[] { OutcomeStyle.toString(dr.getStyle()) });
            // Each child is cast to AssessDecisionNode and written as a full subtree.
            for (Object child : dr.getChildren())
                writeDecisionReportNode((AssessDecisionNode) child, xw, writeProps, tz);
            xw.closeElement("decision-report");
        }
    }

    /** Recursively writes out reports */
    public static void writeDecisionReportNode(AssessDecisionNode n,
                                        XMLStringBufferWriter xw,
                                        boolean writeProps,
                                        TimeZone tz) {
        // A reference node becomes a single self-contained already-proven-node that carries only
        // the referenced node's id; no children, value or tags are written for it.
        if (n instanceof AssessReferenceDecisionNode) {
            writeAlreadyProvenNode((AssessReferenceDecisionNode)n, xw);
            return;
        }

        String elName;
        // Attribute nodes write their value right after the opening tag, before any child nodes.
        if (n instanceof AssessAttributeDecisionNode) {
            AssessAttributeDecisionNode attrNode = (AssessAttributeDecisionNode)n;
            elName = writeStartAttrDecisionNode(attrNode, xw, tz);
            AttributeValueXmlUtils.writeAttributeValue(attrNode.getVal(), attrNode.getValueType(), xw, tz);
        }
        else {
            // Any node that is neither a reference node nor an attribute node is cast to a
            // relationship node, so a node of another type would throw ClassCastException here.
            AssessRelationshipDecisionNode relNode = (AssessRelationshipDecisionNode)n;
            elName = writeStartRelDecisionNode(relNode, xw, tz);
            writeRelationshipTargets(relNode.getTargets(), xw);
        }

        // Children are written after the value or targets and before the rule tags, so each node's
        // content order is: value or targets, child nodes, reference-tags.
        for (Object child : n.getChildren())
            writeDecisionReportNode((AssessDecisionNode) child, xw, writeProps, tz);

        writeRuleTags(xw, n.getRuleTags());

        // The element name comes back from the start helper, so the closing tag always matches the
        // one it opened.
        xw.closeElement(elName);
    }

    private static void writeRuleTags(XMLStringBufferWriter xw,
                                      List<RuleTag> ruleTags) {
        // A null or empty tag list writes no reference-tags element at all.
        if (ruleTags != null && !ruleTags.isEmpty()) {
            xw.openElement("reference-tags");
            for (int i = 0; i < ruleTags.size(); i++) {
                RuleTag ruleTag = ruleTags.get(i);
                xw.writeElement("reference-tag", ruleTag.getTag());
            }
            xw.closeElement("reference-tags");
        }
    }

    // produces a <attribute-node> with the supplied attributes
    private static String writeStartAttrDecisionNode(AssessAttributeDecisionNode n,
                                                     XMLStringBufferWriter xw,
                                                     TimeZone tz) {
        // The capacity of 10 leaves room for the eight fixed attributes plus the two optional
        // relevance bounds.
        XMLAttributes attrs = new XMLAttributes(10);
        attrs.add("id", n.getId());
        attrs.add("entity-id", n.getInstance().getEntityId());
        attrs.add("instance-id", n.getInstance().getInstanceName());
        attrs.add("hypothetical-instance",
                         AttributeValueXmlUtils.toXmlString(n.isHypotheticalInstance(),
                                                     AttributeType.BOOLEAN, tz)
                         );
        attrs.add("attribute-id", n.getAttributeId());
        attrs.add("type", AssessXmlUtils.getTypeString(n.getValueType()));
        attrs.add("text", n.getText());
        attrs.add("inferred", 
                AttributeValueXmlUtils.toXmlString(n.isInferred(),
                                           AttributeType.BOOLEAN, tz));

        // The relevance bounds are written only when they narrow the interval: a node relevant
        // from EARLIEST to LATEST gets neither attribute, and one that ends on a real date gets
        // only end-relevance.
        if (!n.getRelevanceStart().equals(YearMonthDay.EARLIEST))
            attrs.add("start-relevance",
                    AttributeValueXmlUtils.toXmlString(n.getRelevanceStart(), 
                    AttributeType.DATE, tz));
        if (!n.getRelevanceEnd().equals(YearMonthDay.LATEST))
            attrs.add("end-relevance", 
                    AttributeValueXmlUtils.toXmlString(n.getRelevanceEnd(), 
                    AttributeType.DATE, tz));
        xw.openElement("attribute-node", attrs);
        // Returns the element name so writeDecisionReportNode can close the same element after
        // writing the children.
        return "attribute-node";
    }

    // produces a <relationship-node> with the supplied attributes
    private static String writeStartRelDecisionNode(AssessRelationshipDecisionNode n,
                                                 XMLStringBufferWriter xw,
                                                 TimeZone tz) {
        // This mirrors the attribute node, but the instance fields are written as source-entity-id
        // and source-instance-id, and state and target-entity-id replace type, text and value.
        XMLAttributes attrs = new XMLAttributes(10);
        attrs.add("id", n.getId());
        attrs.add("source-entity-id", n.getInstance().getEntityId());
        attrs.add("source-instance-id", n.getInstance().getInstanceName());
        attrs.add("hypothetical-instance",
                           AttributeValueXmlUtils.toXmlString(n.isHypotheticalInstance(),
                                                       AttributeType.BOOLEAN, tz));
        attrs.add("target-entity-id", n.getTargetEntityId());
        attrs.add("relationship-id", n.getRelationshipId());
        attrs.add("state", n.getState());
        attrs.add("inferred",
                           AttributeValueXmlUtils.toXmlString(n.isInferred(),
                                                  AttributeType.BOOLEAN, tz));

        // The same rule as for attribute nodes applies: a bound equal to EARLIEST or LATEST is
        // left out.
        if (!n.getRelevanceStart().equals(YearMonthDay.EARLIEST))
            attrs.add("start-relevance",
                              AttributeValueXmlUtils.toXmlString(n.getRelevanceStart(), 
                              AttributeType.DATE, tz)
                              );
        if (!n.getRelevanceEnd().equals(YearMonthDay.LATEST))
            attrs.add("end-relevance", 
                              AttributeValueXmlUtils.toXmlString(n.getRelevanceEnd(), 
                              AttributeType.DATE, tz)
                              );
        xw.openElement("relationship-node", attrs);
        return "relationship-node";
    }


    private static void writeAlreadyProvenNode(AssessReferenceDecisionNode n,
                                        XMLStringBufferWriter xw) {
        // Passing null content writes an element that has only its id attribute.
        xw.writeElement("already-proven-node", 
                        new String[] { "id" },
                        new String[] { n.getReferencedNode().getId() },
                        null);
    }

    /** Writes out a list of target ids */
    public static void writeRelationshipTargets(List<String> targetNames,
                                                XMLStringBufferWriter xw) {
        // Writes one target element per name, in list order, each holding only an instance-id
        // attribute; an empty list writes nothing.
        for (String name : targetNames)
            xw.writeElement( "target", 
                             new String[] { "instance-id" },
                             new String[] { name },
                             null);
    }

    @Override
    public XMLStringBufferWriter writeResponse(AbstractServiceAction action,
                                               AssessResult result,
                                               String xmlRulebaseId) {

        // Error events are checked before any response XML is built, so a result with errors never
        // produces a partial assess-response.
        if (result.getErrorEvents().size() > 0) {
            XMLStringBufferWriter xwDetail = 
                    writeErrorEventFaultDetails( action,
                                                 result.getErrorEvents(),
                                                 result.getConfig().showEvents());
            // The fault code is "Client", and the detail writer built above becomes the fault's
            // detail content.
            throw new CustomSoapFaultException("Client",
                             "The rulebase generated the following error events",
                             xwDetail);                 
        }

        XMLStringBufferWriter xw = new XMLStringBufferWriter();
        // The namespace prefix must be set before the first element is opened, so that every
        // element in the response carries it.
        xw.setCurrentPrefix(action.getParentService().getNamespacePrefix());
        xw.openElement("assess-response");

        // Rulebase version info is the first child of assess-response, and only when the config
        // asks for it.
        if (result.getConfig().showVersion()) {
            InterviewRulebase rb = result.getInterviewRulebase();
            RulebaseXmlUtils.writeRulebaseVersionInfo(rb, xw);
        }

        // When events are shown, the writeProps flag inside writeAssessResponseEvents comes from
        // the same showEvents setting, so it is always true there.
        if (result.getConfig().showEvents()) 
            writeAssessResponseEvents( result, xw, action.getTimeZone());
        // The global instance is always written last, after the optional version info and events.
        writeGlobalInstance(xw, result);

        xw.closeElement("assess-response");
        return xw;
    }

    public static void writeGlobalInstance(XMLStringBufferWriter xw,
                                              AssessResult result) {
        // The global instance is written with both flags true, and the recursion passes those
        // flags unchanged to every level, so inferred entities and reverse relationships appear
        // throughout the tree.
        xw.openElement("global-instance");
        writeInstanceContent(xw, result.getSession().getGlobalEntityInstance(),
                             result.getData(),
                             result.getConfig().showProperties(),
                             true, // write out inferred entities
                             true); // write out non-primary dir relationships
        xw.closeElement("global-instance");
    }

    /** Writes out a set of instances as <entity>'s 
     * @param writeInferredEnt controls whether to write out inferred entities
     * @param writeReverseRels controls whether to write out reverse relationships
     */
    public static void writeEntitySet(XMLStringBufferWriter xw,
                                      EntityInstance parent,
                                      Entity childEnt,
                                      AssessData data,
                                      boolean showProps,
                                      boolean writeInferredEnt,
                                      boolean writeReverseRels) {
        // An entity element is written when there are children or when containment is complete;
        // with zero children and complete containment, an empty entity element is written to say
        // there are none.
        List<EntityInstance> children = parent.getChildren(childEnt);

        // Only write out if we have children, or the containment is complete
        boolean writeChildren = 
                children.size() > 0 ||
                parent.isContainmentComplete(childEnt);
        if (writeChildren) {
            // The inferred attribute on the entity element appears only when inferred entities are
            // being written.
            if (writeInferredEnt) {
                xw.openElement("entity", new String[] { "id", "inferred" },
                                         new String[] { childEnt.getName(),
                                            AttributeValueXmlUtils.toXmlString(childEnt.isInferred(),
                                                        AttributeType.BOOLEAN,
                                                        childEnt.getRulebase().getTimeZone()) });
            } else {
                xw.openElement("entity", new String[] { "id" },
                                              new String[] { childEnt.getName() });
            }

            for (EntityInstance entInstance : children) 
                writeEntityInstance(xw, entInstance, data, showProps, writeInferredEnt, writeReverseRels);

            xw.closeElement("entity");
        }
    }

    /** Writes out an entity instance */
    public static void writeEntityInstance(XMLStringBufferWriter xw,
                                           EntityInstance inst,
                                           AssessData data,
                                           boolean showProps,
                                           boolean writeInferredEnt,
                                           boolean writeReverseRels) {
        // The instance element wraps the same content writer that the global instance uses, so
        // each level of the tree has the same layout.
        xw.openElement("instance", new String[] { "id" }, new String[] { inst.getName() });
        writeInstanceContent(xw, inst, data, showProps, writeInferredEnt, writeReverseRels);
        xw.closeElement("instance");
    }

    /** Writes out the contents of an instance (used for both entity/instance and the global
     * entity instance).
     * @param writeInferredEnt controls whether to write out inferred entities
     * @param writeReverseRels controls whether to write out reverse relationships
     */
    public static void writeInstanceContent(XMLStringBufferWriter xw,
                                             EntityInstance inst,
                                             AssessData data,
                                             boolean showProps,
                                             boolean writeInferredEnt,
                                             boolean writeReverseRels) {
        Entity ent = inst.getEntity();

        // The request data is looked up for this instance; if there is no data, or the instance
        // was not in the request, assessInst stays null and no outcomes are written for it.
        AssessEntityInstance assessInst = null;
        try {
            assessInst = data != null
                    ? data.getInstance(new AssessEntityInstanceIdentifier(inst))
                    : null;
        } catch (UnknownEntityInstanceException ex) {
            // An instance that the rules created but the request did not supply is logged at info
            // level and not treated as an error.
            LogManager.getLogger(GenericResponseWriter1221.class).info( 
                    "Found entity instance '" + ent.getName() + "[" + inst.getName() 
                    + "]' that wasn't provided in the request.");
        }
        if (assessInst != null) {
            // Attributes with requested outcomes are written first, with decision reports, in the
            // outcome map's iteration order.
            for (Object obj : assessInst.getAttributeOutcomes().values()) {
                AttributeOutcome outcome = (AttributeOutcome) obj;
                Attribute attr = ent.getAttribute(outcome.getId());
                writeAttribute(xw, inst, attr, outcome, showProps);
            }
        }

        // only write out known attributes that are not inferred
        for (Object obj : ent.getAttributes()) {
            Attribute attr = (Attribute) obj;
            // A known attribute that is not inferred and has no requested outcome is echoed as a
            // plain value; any attribute already written with an outcome above is skipped, so it
            // appears only once.
            if (!attr.isUnknown(inst) && !attr.isInferred(inst)
                && (assessInst == null || !assessInst.getAttributeOutcomes().containsKey(attr.getName())))
                writeAttribute(xw, inst, attr, null, showProps);
        }

        if (assessInst != null) {
            // Relationships with requested outcomes are written next, each passed to
            // writeRelationship with its outcome.
            for (Object obj : assessInst.getRelationOutcomes().values()) {
                RelationshipOutcome outcome = (RelationshipOutcome) obj;
                Relationship rel = ent.getRelationship(outcome.getId());
                writeRelationship(xw, inst, rel, outcome, showProps);
            }
        }

        for (Object obj : ent.getRelationships()) {
            Relationship rel = (Relationship) obj;
            if ( // don't write out containment relationships
                !rel.isContainmentRelationship()
              // only write out known relationships
              && rel.isKnown(inst)
              // don't write out inferred relationships
              && !rel.isInferred(inst)
              // unless asked for, don't write out reverse relationships
              && (writeReverseRels || rel.isPrimaryDirection())
              // already written above with its outcome
              && (assessInst == null || !assessInst.getRelationOutcomes().containsKey(rel.getName())) )
            {
                // No outcome is passed here, so the element has no inferred flag and no decision
                // report.
                writeRelationship(xw, inst, rel, null, showProps);
            }
        }
        // write out the child entities, skipping inferred ones unless asked for
        for (Object obj : ent.getChildEntities()) {
            Entity childEnt = (Entity) obj;
            // Child entity sets come last; an inferred child entity is skipped unless
            // writeInferredEnt is set.
            if (writeInferredEnt || !childEnt.isInferred()) 
                writeEntitySet(xw, inst, childEnt, data, showProps, writeInferredEnt, writeReverseRels);
        }
    }

}
