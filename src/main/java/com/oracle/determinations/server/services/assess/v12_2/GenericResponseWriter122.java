/*
 * Turns an assess result into the 12.2 assess-response XML, or into a SOAP fault when the rules
 * raised error events. writeResponse checks for error events first; if any exist it builds the
 * fault detail and throws. Otherwise it writes optional rulebase version info, optional warning
 * and generic events, and then the global instance. The global instance is written by a recursion
 * through writeInstanceContent, writeEntitySet and writeEntityInstance that covers attributes,
 * relationships and child entity sets. Decision reports recurse through their own nodes. One
 * XMLStringBufferWriter is threaded through every call, so each helper must close exactly the
 * elements it opens.
 */
package com.oracle.determinations.server.services.assess.v12_2;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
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
import com.oracle.determinations.server.services.assess.v11_0.xml.AssessXmlUtils11;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.xml.XMLAttributes;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;

/**
 * Holds no state: every helper is static and writes into the writer it is handed, and only
 * writeResponse belongs to the AssessResponseWriter contract.
 */
public final class GenericResponseWriter122 implements AssessResponseWriter {

    /**
     * A null outcome means the attribute was not requested as an outcome, so only id, type and
     * value are written; a non-null outcome adds the inferred flag and the outcome's decision
     * report.
     */
    public static void writeAttribute(final XMLStringBufferWriter xw,
                                      final EntityInstance inst,
                                      final Attribute attr,
                                      final AttributeOutcome outcome,
                                      final boolean showProps) {
        // Values are formatted in the time zone of the attribute's own rulebase, not the service
        // action's time zone.
        final TimeZone tz = attr.getEntity().getRulebase().getTimeZone();
        final XMLAttributes xmlAttrs = new XMLAttributes(3);
        xmlAttrs.add("id", attr.getName());
        xmlAttrs.add("type", AssessXmlUtils11.getTypeString(attr.getValueType()));
        if (outcome != null) {
            xmlAttrs.add("inferred", AttributeValueXmlUtils.toXmlString(Boolean.valueOf(attr.isInferred(inst)), (byte) 1, tz));
        }

        xw.openElement("attribute", xmlAttrs);
        // The value goes in as element content after the XML attributes and before any decision
        // report, so the report always follows the value inside the same element.
        AttributeValueXmlUtils.writeAttributeValue(attr.getValue(inst), attr.getValueType(), xw, tz);

        if (outcome != null) {
            writeDecisionReport(outcome.getResult(), xw, showProps, tz);
        }

        xw.closeElement("attribute");
    }

    /**
     * The relationship element is written only when the relationship is known for the instance or
     * reports itself inferred; in any other case nothing at all is written, even when an outcome
     * is supplied.
     */
    public static void writeRelationship(final XMLStringBufferWriter xw,
                                         final EntityInstance inst,
                                         final Relationship rel,
                                         final RelationshipOutcome outcome,
                                         final boolean showProps) {
        final TimeZone tz = inst.getEntity().getRulebase().getTimeZone();
        final XMLAttributes xmlAttrs = new XMLAttributes(3);
        xmlAttrs.add("id", rel.getName());
        // The state starts at "unknown" and the known check runs last, so "known" wins if both
        // tests pass; for example, an uncertain and known relationship is written as "known".
        String state = "unknown";
        if (rel.isUncertain(inst)) {
            state = "uncertain";
        }
        if (rel.isKnown(inst)) {
            state = "known";
        }
        xmlAttrs.add("state", state);
        if (outcome != null) {
            xmlAttrs.add("inferred", AttributeValueXmlUtils.toXmlString(Boolean.valueOf(rel.isInferred(inst)), (byte) 1, tz));
        }

        final boolean writeRelationship = rel.isKnown(inst) || rel.isInferred();
        if (writeRelationship) {
            xw.openElement("relationship", xmlAttrs);
            final List<String> targetNames = new ArrayList<String>();
            // Only known targets are listed, and they are reduced to instance names so
            // writeRelationshipTargets can be shared with relationship decision nodes.
            final List<EntityInstance> targets = rel.getKnownTargets(inst);
            for (EntityInstance targetInst : targets) {
                targetNames.add(targetInst.getName());
            }
            writeRelationshipTargets(targetNames, xw);

            if (outcome != null) {
                writeDecisionReport(outcome.getResult(), xw, showProps, tz);
            }

            xw.closeElement("relationship");
        }
    }

//  Builds all required stuff after decision (part of fault detail) when error rule events have been generated.
    public static XMLStringBufferWriter writeErrorEventFaultDetails(ServiceAction action, List<AssessErrorRuleEvent> errorEvents, boolean writeProps) {
//      create xml obj.
        final XMLStringBufferWriter xw = new XMLStringBufferWriter();
        // The namespace prefix is set before the first element opens so that the whole fault
        // detail carries the service's prefix.
        xw.setCurrentPrefix(action.getParentService().getNamspacePrefix());
    //  begin detail
        xw.openElement("error-response");
    //  add code tag
        xw.writeElement("code", "assess.request.event.error");

    //  add message tag
        xw.writeElement("message", "The rulebase generated the following error events");

    //  add events
        xw.openElement("events");
            // Each error event is written with its message, parameters and decision report. An
            // empty list still yields an empty events element.
            for (AssessErrorRuleEvent e : errorEvents) {
                // create event and decision report within

                writeEvent(e, xw, writeProps, action.getTimeZone());
            }
        xw.closeElement("events");
        xw.closeElement("error-response");
        return xw;
    }

    /**
     * Error events never reach here, because writeResponse throws on them first. Warnings are
     * written before generic events, and the events element is left out entirely when both lists
     * are empty.
     */
    public static void writeAssessResponseEvents(AssessResult result, XMLStringBufferWriter xw, final TimeZone tz) {
        // flag for determinaing whether to show the decision report or not
        final boolean writeProps = result.getConfig().showEvents();


        // if we have any warning or generic events then write them out
        if (result.getWarningEvents().size() + result.getGenericEvents().size() > 0) {
            xw.openElement("events");

            // write events 
            for (AssessWarningRuleEvent w : result.getWarningEvents()) {
                writeEvent(w, xw, writeProps, tz);
            }
            for (AssessRuleEvent e : result.getGenericEvents()) {
                writeEvent(e, xw, writeProps, tz);
            }

            // end events element
            xw.closeElement("events");
        }

    }

    /**
     * The event element carries the entity id, instance name and event name of the instance that
     * raised it, followed by message, parameters and decision report in that order.
     */
    public static void writeEvent(final AssessRuleEvent event, final XMLStringBufferWriter xw, final boolean writeProps, final TimeZone tz) {
        // start event element
        xw.openElement(
                "event",
                new String[]{"entity-id", "instance-id", "name"},
                new String[]{
                        event.getEntityInstanceIdentifier().getEntityId(),
                        event.getEntityInstanceIdentifier().getInstanceName(),
                        event.getName()
                }
        );

        // write message element based on event type
        String msg;
        // Error and warning events supply their own message. Any other event falls back to its raw
        // parameter string as the message.
        if (event instanceof AssessErrorRuleEvent) {
            msg = ((AssessErrorRuleEvent) event).getMessage();
        } else {
            if (event instanceof AssessWarningRuleEvent) {
                msg = ((AssessWarningRuleEvent) event).getMessage();
            } else {
                msg = event.getParameters();
            }
        }
        xw.writeElement("message", msg);

        // write parameters element
        xw.openElement("parameters");
        // The parameters element is written even when there are no parsed parameters, so it can be
        // empty.
        for (String param : event.getParsedParameters()) {
            xw.writeElement("value", param);
        }
        xw.closeElement("parameters");

        writeDecisionReport(event.getDecisionReport(), xw, writeProps, tz);

        // end event element
        xw.closeElement("event");
    }

    /**
     * Writes a decision-report element tagged with its style name and recurses into each top-level
     * node in order. A report with style 0 writes nothing.
     */
    public static void writeDecisionReport(final AssessDecisionReport dr, final XMLStringBufferWriter xw, final boolean writeProps, final TimeZone tz) {
        // style 0 means no decision report is written
        if (dr.getStyle() != 0) {
            // start decision-report
            xw.openElement(
                    "decision-report",
                    new String[]{"report-style"},
                    new String[]{OutcomeStyle.toString(dr.getStyle())}
            );

            // write child nodes
            for (AssessDecisionNode childNode : dr.getChildren()) {
                writeDecisionReportNode(childNode, xw, writeProps, tz);
            }
            // end decision-report
            xw.closeElement("decision-report");
        }
    }

    /**
     * Works depth-first. Each node's start element is written, then its value or targets, then its
     * children, and finally the close. A reference node becomes a single already-proven-node
     * pointing at the node it refers to, and its subtree is not written again. Any node that is
     * neither a reference nor an attribute node is cast to a relationship node.
     */
    public static void writeDecisionReportNode(final AssessDecisionNode n, final XMLStringBufferWriter xw,
        final boolean writeProps, final TimeZone tz) {
        String elName;
        if (n instanceof AssessReferenceDecisionNode) {
            writeAlreadyProvenNode((AssessReferenceDecisionNode) n, xw);
            return;
        } else {
            if (n instanceof AssessAttributeDecisionNode) {
                AssessAttributeDecisionNode attrNode = (AssessAttributeDecisionNode) n;
                elName = writeStartAttrDecisionNode(attrNode, xw, tz);
                AttributeValueXmlUtils.writeAttributeValue(attrNode.getVal(), attrNode.getValueType(), xw, tz);
            } else {
                AssessRelationshipDecisionNode relNode = (AssessRelationshipDecisionNode) n;
                elName = writeStartRelDecisionNode(relNode, xw, tz);
                writeRelationshipTargets(relNode.getTargets(), xw);
            }
        }

        // write any child nodes
        for (AssessDecisionNode cn : n.getChildren()) {
            writeDecisionReportNode(cn, xw, writeProps, tz);
        }

        // Closing with the name returned by the start helper keeps each open paired with its
        // matching close across the recursion.
        xw.closeElement(elName);
    }

    /**
     * Writes the opening attribute-node with its identity, instance, hypothetical and inferred
     * flags, type and text, and returns the element name so the caller can close it.
     */
    private static String writeStartAttrDecisionNode(final AssessAttributeDecisionNode n, final XMLStringBufferWriter xw, final TimeZone tz) {
        final XMLAttributes attrs = new XMLAttributes(10);
        attrs.add("id", n.getId());
        attrs.add("entity-id", n.getInstance().getEntityId());
        attrs.add("instance-id", n.getInstance().getInstanceName());
        attrs.add("hypothetical-instance", AttributeValueXmlUtils.toXmlString(Boolean.valueOf(n.isHypotheticalInstance()), (byte) 1, tz));
        attrs.add("attribute-id", n.getAttributeId());
        attrs.add("type", AssessXmlUtils11.getTypeString(n.getValueType()));
        attrs.add("text", n.getText());
        attrs.add("inferred", AttributeValueXmlUtils.toXmlString(Boolean.valueOf(n.isInferred()), (byte) 1, tz));
        // Relevance bounds are written only when they narrow the full range. A node relevant from
        // EARLIEST to LATEST gets neither start-relevance nor end-relevance.
        if (!n.getRelevanceStart().equals(YearMonthDay.EARLIEST)) {
            attrs.add("start-relevance", AttributeValueXmlUtils.toXmlString(n.getRelevanceStart(), (byte) 16, tz));
        }
        if (!n.getRelevanceEnd().equals(YearMonthDay.LATEST)) {
            attrs.add("end-relevance", AttributeValueXmlUtils.toXmlString(n.getRelevanceEnd(), (byte) 16, tz));
        }

        xw.openElement("attribute-node", attrs);
        return "attribute-node";
    }

    /**
     * This is the relationship counterpart of writeStartAttrDecisionNode. It uses source and
     * target ids and the node's state string in place of type and text, and it leaves out
     * relevance bounds in the same way.
     */
    private static String writeStartRelDecisionNode(final AssessRelationshipDecisionNode n, final XMLStringBufferWriter xw, final TimeZone tz) {
        final XMLAttributes attrs = new XMLAttributes(10);
        attrs.add("id", n.getId());
        attrs.add("source-entity-id", n.getInstance().getEntityId());
        attrs.add("source-instance-id", n.getInstance().getInstanceName());
        attrs.add("hypothetical-instance", AttributeValueXmlUtils.toXmlString(Boolean.valueOf(n.isHypotheticalInstance()), (byte) 1, tz));
        attrs.add("target-entity-id", n.getTargetEntityId());
        attrs.add("relationship-id", n.getRelationshipId());
        attrs.add("state", n.getState());
        attrs.add("inferred", AttributeValueXmlUtils.toXmlString(Boolean.valueOf(n.isInferred()), (byte) 1, tz));
        if (!n.getRelevanceStart().equals(YearMonthDay.EARLIEST)) {
            attrs.add("start-relevance", AttributeValueXmlUtils.toXmlString(n.getRelevanceStart(), (byte) 16, tz));
        }
        if (!n.getRelevanceEnd().equals(YearMonthDay.LATEST)) {
            attrs.add("end-relevance", AttributeValueXmlUtils.toXmlString(n.getRelevanceEnd(), (byte) 16, tz));
        }

        xw.openElement("relationship-node", attrs);
        return "relationship-node";
    }


    /**
     * The element carries only the referenced node's id, so readers resolve it against a node
     * written elsewhere in the report.
     */
    private static void writeAlreadyProvenNode(final AssessReferenceDecisionNode n, final XMLStringBufferWriter xw) {
        xw.writeElement(
            "already-proven-node",
            new String[] {"id"},
            new String[] { n.getReferencedNode().getId() },
            null
        );
    }

    /**
     * Writes one target element per name, in list order, with the name as instance-id. An empty
     * list writes nothing.
     */
    public static void writeRelationshipTargets(final List<String> targetNames, final XMLStringBufferWriter xw) {
        for (String target : targetNames) {
            xw.writeElement("target", new String[] { "instance-id" }, new String[] { target }, null);
        }
    }

    /**
     * Writes out the assess response block for the given result.
     */
    @Override
    public XMLStringBufferWriter writeResponse(final AbstractServiceAction action, final AssessResult result, String xmlRulebaseId) {

        // check result for errors and throw correct soap fault
        if (result.getErrorEvents().size() > 0) {
            // When any error event exists, no assess-response is built. The fault detail is
            // assembled and thrown as a "Client" fault, honouring the showEvents setting for
            // decision reports.
            XMLStringBufferWriter xwDetail = writeErrorEventFaultDetails(action, result.getErrorEvents(), result.getConfig().showEvents());
            throw new CustomSoapFaultException(
                    "Client",
                    "The rulebase generated the following error events",
                    xwDetail);
        }


        // The namespace prefix is set before opening assess-response so every element in the body
        // uses the service's prefix.
        final XMLStringBufferWriter xw = new XMLStringBufferWriter();
        xw.setCurrentPrefix(action.getParentService().getNamspacePrefix());
    //  add assess-response tag
        xw.openElement("assess-response");

        // write out version info // according to show-version attribute
        if (result.getConfig().showVersion()) {
            InterviewRulebase rb = result.getInterviewRulebase();
            RulebaseXmlUtils.writeRulebaseVersionInfo(rb, xw);

        }

        // write events if need be
        if (result.getConfig().showEvents()) {
            // Events are formatted in the action's time zone, while attribute values and entity
            // flags use the rulebase's time zone.
            writeAssessResponseEvents(result, xw, action.getTimeZone());
        }

        // write out global instance
         writeGlobalInstance(xw, result);

        // terminate element
        xw.closeElement("assess-response");

        return xw;
    }

    /**
     * Passing true for both inferred-entity and reverse-relationship writing at the top means the
     * whole tree below includes inferred entities and reverse-direction relationships, since these
     * flags are passed down unchanged.
     */
    public static void writeGlobalInstance(final XMLStringBufferWriter xw, final AssessResult result) {
        xw.openElement("global-instance");
        writeInstanceContent(
            xw,
            result.getSession().getGlobalEntityInstance(),
            result.getData(),
            result.getConfig().showProperties(),
            true,
            true
        );
        xw.closeElement("global-instance");
    }

    /**
     * Writes one child entity of an instance as an entity element containing an instance element
     * per child.
     */
    public static void writeEntitySet(final XMLStringBufferWriter xw,
                                      final EntityInstance parent, final Entity childEnt, final AssessData data,
                                      final boolean showProps, final boolean writeInferredEnt, final boolean writeReverseRels) {

        // An empty but containment-complete set is written as an empty entity element, which
        // states there are no children. An empty set that is not complete is left out.
        final List<EntityInstance> children = parent.getChildren(childEnt);
        // the entity element is written when there are children or containment is complete
        final boolean writeChildren = children.size() > 0 ||
                                      parent.isContainmentComplete(childEnt);

        if (writeChildren) {
            if (writeInferredEnt) {
                xw.openElement(
                    "entity",
                    new String[] {
                        "id",
                        "inferred"
                    },
                    new String[] {
                        childEnt.getName(),
                        AttributeValueXmlUtils.toXmlString(
                            Boolean.valueOf(childEnt.isInferred()),
                            (byte) 1,
                            childEnt.getRulebase().getTimeZone()
                        )
                    }
                );
            } else {
                xw.openElement("entity", new String[] { "id" }, new String[] { childEnt.getName() });
            }

            for (EntityInstance childInst : children) {
                writeEntityInstance(xw, childInst, data, showProps, writeInferredEnt, writeReverseRels);
            }
            xw.closeElement("entity");
        }
    }

    /**
     * Wraps one instance's content in an instance element. Together with writeInstanceContent and
     * writeEntitySet it forms the recursion down the instance tree.
     */
    public static void writeEntityInstance(final XMLStringBufferWriter xw,
                                           final EntityInstance inst, final AssessData data, final boolean showProps,
                                           final boolean writeInferredEnt,
                                           final boolean writeReverseRels) {    
        xw.openElement("instance", new String[] { "id" }, new String[] { inst.getName() });
        writeInstanceContent(xw, inst, data, showProps, writeInferredEnt, writeReverseRels);
        xw.closeElement("instance");
    }

    /**
     * Writes content in a fixed order: outcome attributes, other attributes, outcome
     * relationships, other relationships, then child entity sets.
     */
    public static void writeInstanceContent(final XMLStringBufferWriter xw,
                                            final EntityInstance inst, final AssessData data, final boolean showProps,
                                            final boolean writeInferredEnt,
                                            final boolean writeReverseRels) {
        final Entity ent = inst.getEntity();

        // assessInst stays null when no assess data is given or the instance is not in it. That
        // case is logged at info level and the instance is written as if it had no requested
        // outcomes.
        AssessEntityInstance assessInst = null;
        try {
            assessInst = data != null ? data.getInstance(new AssessEntityInstanceIdentifier(inst)) : null;
        } catch (UnknownEntityInstanceException ex) {
            (LogManager.getLogger(GenericResponseWriter122.class)).info("Found entity instance '" + ent.getName() + "[" + inst.getName() + "]' that wasn't provided in the request.");
        }

        if (assessInst != null) {
            // Outcome attributes are always written, with their decision reports, whatever their
            // known state.
            for (AttributeOutcome outcome : assessInst.getAttributeOutcomes().values()) {
                Attribute attr = ent.getAttribute(outcome.getId());

                writeAttribute(xw, inst, attr, outcome, showProps);
            }
        }

        // Attributes without an outcome are written only when they are known and not inferred. The
        // lookup by attribute name stops an outcome attribute from being written a second time.
        for (Attribute attr : ent.getAttributes()) {
            if (!attr.isUnknown(inst) && !attr.isInferred(inst) &&
                (assessInst == null || !assessInst.getAttributeOutcomes().containsKey(attr.getName()))) {
                writeAttribute(xw, inst, attr, null, showProps);
            }
        }

        if (assessInst != null) {
            for (RelationshipOutcome outcome : assessInst.getRelationOutcomes().values()) {
                Relationship rel = ent.getRelationship(outcome.getId());

                writeRelationship(xw, inst, rel, outcome, showProps);
            }
        }

        // Containment relationships are skipped because child entity sets already express them.
        // Reverse-direction relationships appear only when writeReverseRels is true.
        for (Relationship rel : ent.getRelationships()) {
            if (!rel.isContainmentRelationship() &&
                rel.isKnown(inst) &&
                !rel.isInferred(inst) &&
                (writeReverseRels || rel.isPrimaryDirection()) &&
                (assessInst == null || !assessInst.getRelationOutcomes().containsKey(rel.getName()))) {
                writeRelationship(xw, inst, rel, null, showProps);
            }
        }

        for (Entity childEnt : ent.getChildEntities()) {
            // A child entity is skipped only when it is inferred and inferred entities are not
            // wanted. Every non-inferred child entity is always visited.
            if (!(!writeInferredEnt && childEnt.isInferred())) {
                writeEntitySet(xw, inst, childEnt, data, showProps, writeInferredEnt, writeReverseRels);
            }
        }
    }
}
