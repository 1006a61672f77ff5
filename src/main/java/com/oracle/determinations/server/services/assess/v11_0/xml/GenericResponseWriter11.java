package com.oracle.determinations.server.services.assess.v11_0.xml;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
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
import com.oracle.determinations.server.services.ServiceAction;
import com.oracle.determinations.server.services.assess.AssessResponseWriter;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.xml.XMLAttributes;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class provides writing methods for generic assess responses.
 */
public final class GenericResponseWriter11
implements AssessResponseWriter {

    /**
     * Output the requested attributes for the specified instance, qualifying the write output with the specified relevance
     * information.
     *
     * @param xw The writer to write the assessment information with.
     * @param inst The assess entity instance that is being reported.
     * @param attr The requested attribute to report.
     * @param outcome The requested outcome configuration for the attribute (or null which means that the attribute wasn't
     * included in the request and therefore didn't have an outcome configuration for it).
     * @param showProps Whether to output the value properties.
     */
    public static void writeAttribute(XMLStringBufferWriter xw, EntityInstance inst, Attribute attr, AttributeOutcome outcome, boolean showProps) {
        // Values are formatted in the time zone of the attribute's rulebase.
        TimeZone tz = attr.getEntity().getRulebase().getTimeZone();
        XMLAttributes xmlAttrs = new XMLAttributes(3);
        xmlAttrs.add("id", attr.getName());
        xmlAttrs.add("type", AssessXmlUtils11.getTypeString(attr.getValueType()));
        // Only attributes requested as outcomes get the inferred flag and a decision report. Known
        // attributes passed with a null outcome get just their value.
        if (outcome != null) {
            // Type code 1 is boolean according to getTypeString.
            xmlAttrs.add("inferred", AttributeValueXmlUtils.toXmlString(attr.isInferred(inst), (byte) 1, tz));
        }
        xw.openElement("attribute", xmlAttrs);
        AttributeValueXmlUtils.writeAttributeValue(attr.getValue(inst), attr.getValueType(), xw, tz);
        if (outcome != null) {
            writeDecisionReport(outcome.getResult(), xw, showProps, tz);
        }
        xw.closeElement("attribute");
    }

    /**
     * Output the requested relationship for the specified instance, qualifying the write output with the specified
     * relevance information.
     *
     * @param xw The writer to write the assessment information with.
     * @param inst The assess entity instance that is being reported.
     * @param rel The requested relationship to report.
     * @param outcome The requested outcome configuration for the relationship (or null which means that the relationship wasn't
     * included in the request and therefore didn't have an outcome configuration for it).
     * @param showProps Whether to output the value properties.
     */
    public static void writeRelationship(XMLStringBufferWriter xw, EntityInstance inst, Relationship rel, RelationshipOutcome outcome, boolean showProps) {
        TimeZone tz = inst.getEntity().getRulebase().getTimeZone();
        XMLAttributes xmlAttrs = new XMLAttributes(3);
        xmlAttrs.add("id", rel.getName());
        // Starts as unknown. Known is checked last, so it wins if both uncertain and known report
        // true.
        String state = "unknown";
        if (rel.isUncertain(inst)) {
            state = "uncertain";
        }
        if (rel.isKnown(inst)) {
            state = "known";
        }
        xmlAttrs.add("state", state);
        if (outcome != null) {
            xmlAttrs.add("inferred", AttributeValueXmlUtils.toXmlString(rel.isInferred(inst), (byte) 1, tz));
        }
        // When this is false nothing is written for the relationship at all, including its
        // decision report.
        boolean writeRelationship = rel.isKnown(inst) || rel.isInferred();
        if (writeRelationship) {
            xw.openElement("relationship", xmlAttrs);
            List<String> targetNames = new ArrayList<>();
            // Only known targets are listed, as instance-id elements.
            List<EntityInstance> targets = rel.getKnownTargets(inst);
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

    /**
     * Writes the fault details for a set of error events in the guise of the error-response.
     *
     * @param action The action under which these error events are generated.
     * @param errorEvents The error events to write as part of the fault.
     * @param writeProps True if the generated decision reports should be including their value properties
     * @return A buffer containing the fault details.
     */
    public static XMLStringBufferWriter writeErrorEventFaultDetails(ServiceAction action, List<AssessErrorRuleEvent> errorEvents, boolean writeProps) {
        // The fault detail is built in its own buffer with the same namespace prefix as a normal
        // response.
        XMLStringBufferWriter xw = new XMLStringBufferWriter();
        xw.setCurrentPrefix(action.getParentService().getNamspacePrefix());
        xw.openElement("error-response");
        xw.writeElement("code", "assess.request.event.error");
        xw.writeElement("message", "The rulebase generated the following error events");
        xw.openElement("events");
        for (AssessErrorRuleEvent e : errorEvents) {
            // Event values here are formatted in the action's time zone, not the rulebase's.
            writeEvent(e, xw, writeProps, action.getTimeZone());
        }

        xw.closeElement("events");
        xw.closeElement("error-response");
        return xw;
    }

    /**
     * Helper method to write the rule generated events for an AssessResult.
     *
     * @param res The result to write events for.
     * @param xw The writer to write the events with.
     * @param tz The time zone used to format values.
     */
    public static void writeAssessResponseEvents(AssessResult res, XMLStringBufferWriter xw, TimeZone tz) {

        // Whether value properties appear in event decision reports follows the showEvents
        // setting, not showProperties.
        boolean writeProps = res.getConfig().showEvents();

        // The events element is omitted when there are no warning or generic events. Error events
        // never reach this point, because writeResponse sends them as a fault.
        if (res.getWarningEvents().size() + res.getGenericEvents().size() > 0) {
            xw.openElement("events");

            // Warning events are written before generic events.
            for (AssessWarningRuleEvent w : res.getWarningEvents()) {
                writeEvent(w, xw, writeProps, tz);
            }

            for (AssessRuleEvent e : res.getGenericEvents()) {
                writeEvent(e, xw, writeProps, tz);
            }

            xw.closeElement("events");
        }
    }

    /**
     * Output the specified event to the provided writer: its entity id, instance id and name, its message, its
     * parameters and its decision report.
     *
     * @param event The event to write to the output stream.
     * @param xw The writer to write the event information with.
     * @param writeProps True if the generated decision reports should be including their value properties
     * @param tz The time zone used to format values.
     */
    public static void writeEvent(AssessRuleEvent event, XMLStringBufferWriter xw, boolean writeProps, TimeZone tz) {
        xw.openElement("event", new String[]{"entity-id", "instance-id", "name"},
                new String[]{event.getEntityInstanceIdentifier().getEntityId(), event.getEntityInstanceIdentifier().getInstanceName(),
                             event.getName()});

        String msg;
        // Error and warning events carry their own message. For any other event, the raw parameter
        // string is used as the message.
        if(event instanceof AssessErrorRuleEvent) {
            msg = ((AssessErrorRuleEvent)event).getMessage();
        } else if(event instanceof AssessWarningRuleEvent) {
            msg = ((AssessWarningRuleEvent)event).getMessage();
        } else {
            msg = event.getParameters();
        }

        xw.writeElement("message", msg);

        xw.openElement("parameters");
        // An event without parameters still gets an empty parameters element.
        for (String param : event.getParsedParameters()) {
            xw.writeElement("value", param);
        }
        xw.closeElement("parameters");

        writeDecisionReport(event.getDecisionReport(), xw, writeProps, tz);

        xw.closeElement("event");
    }

    /**
     * Output the specified decision report to the provided writer.
     *
     * @param dr The decision report to write to the output stream.
     * @param xw The writer to write the event information with.
     * @param writeProps True if the generated decision reports should be including their value properties
     * @param tz The time zone used to format values.
     */
    public static void writeDecisionReport(AssessDecisionReport dr, XMLStringBufferWriter xw, boolean writeProps, TimeZone tz) {
        // a style of 0 means no decision report was requested
        if (dr.getStyle() != 0) {
            // The report style is written as text using OutcomeStyle.toString.
            xw.openElement("decision-report", new String[]{"report-style"},
                new String[]{OutcomeStyle.toString(dr.getStyle())});
            for (AssessDecisionNode n : dr.getChildren()) {
                writeDecisionReportNode(n, xw, writeProps, tz);
            }
            xw.closeElement("decision-report");
        }
    }

    /**
     * A helper method that does the heavy lifting in writing the decision report. This method is recursive as it starts at
     * the root of the reported decision (which is the decision report node) and then recursively goes through all the sub
     * decision report nodes until a leaf node has been reached.
     *
     * @param n The decision report node to write to the provided writer.
     * @param xw The writer to write the node information with.
     * @param writeProps True if the generated decision reports should be including their value properties
     * @param tz The time zone used to format values.
     */
    public static void writeDecisionReportNode(AssessDecisionNode n, XMLStringBufferWriter xw, boolean writeProps, TimeZone tz) {
        String elName;
        // Reference nodes are checked first and written as a single already-proven-node element.
        // Their children are not walked.
        if (n instanceof AssessReferenceDecisionNode) {
            writeAlreadyProvenNode((AssessReferenceDecisionNode) n, xw);
            return;
        }
        if (n instanceof AssessAttributeDecisionNode) {
            AssessAttributeDecisionNode attrNode = (AssessAttributeDecisionNode) n;

            elName = writeStartAttrDecisionNode(attrNode, xw, tz);
            AttributeValueXmlUtils.writeAttributeValue(attrNode.getVal(), attrNode.getValueType(), xw, tz);
        } else {
            // Any node that is neither a reference nor an attribute node must be a relationship
            // node; otherwise the cast throws ClassCastException.
            AssessRelationshipDecisionNode relNode = (AssessRelationshipDecisionNode) n;

            elName = writeStartRelDecisionNode(relNode, xw, tz);
            writeRelationshipTargets(relNode.getTargets(), xw);
        }
        // Child nodes are written inside the parent element before it closes, so the recursion
        // depth matches the depth of the report.
        for (AssessDecisionNode cn : n.getChildren()) {
            writeDecisionReportNode(cn, xw, writeProps, tz);
        }
        // Closes the name returned by the start helper, which keeps each open element paired with
        // its close.
        xw.closeElement(elName);
    }

    /**
     * Writes the starting tag of an attribute decision node.
     *
     * @param n The attribute decision node to write the starting tag for.
     * @param xw The writer to write the starting information with.
     * @param tz The time zone used to format values.
     * @return The name of the tag that needs to be closed when the node has been processed.
     */
    private static String writeStartAttrDecisionNode(AssessAttributeDecisionNode n, XMLStringBufferWriter xw, TimeZone tz) {

        // The capacity of 10 covers the ten attributes this method can add.
        XMLAttributes attrs = new XMLAttributes(10);
        attrs.add("id", n.getId());
        attrs.add("entity-id", n.getInstance().getEntityId());
        attrs.add("instance-id", n.getInstance().getInstanceName());
        attrs.add("hypothetical-instance", AttributeValueXmlUtils.toXmlString(n.isHypotheticalInstance(), (byte) 1, tz));
        attrs.add("attribute-id", n.getAttributeId());
        attrs.add("type", AssessXmlUtils11.getTypeString(n.getValueType()));
        attrs.add("text", n.getText());
        attrs.add("inferred", AttributeValueXmlUtils.toXmlString(n.isInferred(), (byte) 1, tz));
        // Relevance bounds are written only when they are narrower than EARLIEST or LATEST. Type
        // 16 is date according to getTypeString.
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
     * Writes the starting tag of a relationship decision node.
     *
     * @param n The relationship decision node to write the starting tag for.
     * @param xw The writer to write the starting information with.
     * @param tz The time zone used to format values.
     * @return The name of the tag that needs to be closed when the node has been processed.
     */
    private static String writeStartRelDecisionNode(AssessRelationshipDecisionNode n, XMLStringBufferWriter xw, TimeZone tz) {

        XMLAttributes attrs = new XMLAttributes(10);
        attrs.add("id", n.getId());
        attrs.add("source-entity-id", n.getInstance().getEntityId());
        attrs.add("source-instance-id", n.getInstance().getInstanceName());
        attrs.add("hypothetical-instance", AttributeValueXmlUtils.toXmlString(n.isHypotheticalInstance(), (byte) 1, tz));
        attrs.add("target-entity-id", n.getTargetEntityId());
        attrs.add("relationship-id", n.getRelationshipId());
        attrs.add("state", n.getState());
        attrs.add("inferred", AttributeValueXmlUtils.toXmlString(n.isInferred(), (byte) 1, tz));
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
     * Writes a node representing nodes that have already been reported earlier in the decision trail.
     *
     * @param n The node to write an already proven node for.
     * @param xw The writer to write the node information with.
     */
    private static void writeAlreadyProvenNode(AssessReferenceDecisionNode n, XMLStringBufferWriter xw) {
        // Null content gives an empty element that carries only the id of the node reported
        // earlier.
        xw.writeElement("already-proven-node", new String[]{"id"}, new String[]{n.getReferencedNode().getId()}, null);
    }

    /**
     * Writes the targets
     *
     * @param targetNames The target names to write to the provided writer.
     * @param xw The writer to write the node information with.
     */
    public static void writeRelationshipTargets(List<String> targetNames, XMLStringBufferWriter xw) {
        // An empty list writes nothing.
        for (String name : targetNames) {
            xw.writeElement("target", new String[]{"instance-id"}, new String[]{name}, null);
        }
    }

    /**
     * Writes the assess response for the specified result. If the result contains error events, a fault carrying
     * those events is thrown instead.
     */
    @Override
    public XMLStringBufferWriter writeResponse(AbstractServiceAction action, AssessResult result, String xmlRulebaseId) {
        // Any error event turns the whole response into a fault, and no assess-response element is
        // produced.
        if (result.getErrorEvents().size() > 0) {
            XMLStringBufferWriter xwDetail = writeErrorEventFaultDetails(action, result.getErrorEvents(), result.getConfig().showEvents());
            // "Client" is the SOAP fault code; the detail buffer carries the events.
            throw new CustomSoapFaultException("Client", "The rulebase generated the following error events", xwDetail);
        }

        XMLStringBufferWriter xw = new XMLStringBufferWriter();
        xw.setCurrentPrefix(action.getParentService().getNamspacePrefix());

        xw.openElement("assess-response");

        // Events are written only when showEvents is set, and they come before the global
        // instance.
        if (result.getConfig().showEvents()) {
            writeAssessResponseEvents(result, xw, action.getTimeZone());
        }

        writeGlobalInstance(xw, result);

        xw.closeElement("assess-response");
        return xw;
    }

    /**
     * Write global instance information from the provided result to output.
     *
     * @param xw The writer to write assessment information with.
     * @param result The result to get assessment information from.
     */
    public static void writeGlobalInstance(XMLStringBufferWriter xw, AssessResult result) {
        xw.openElement("global-instance");
        // The global instance always writes inferred-entity flags and reverse relationships.
        // Nested calls inherit both settings.
        writeInstanceContent(xw, result.getSession().getGlobalEntityInstance(), result.getData(), result.getConfig().showProperties(), true, true);
        xw.closeElement("global-instance");
    }

    /**
     * Write the instances of the specified child entity of a parent instance. Nothing is written if there are no
     * children and the containment isn't complete.
     *
     * @param xw The writer to write output to.
     * @param parent The parent entity instance of the entity to write.
     * @param childEnt The child entity to write.
     * @param data The assess data that has the outcome configurations per entity instance.
     * @param showProps Whether to output the value properties.
     * @param writeInferredEnt Whether inferred entities should be written out or not.
     * @param writeReverseRels Whether reverse relationships should be written out.
     */
    public static void writeEntitySet(XMLStringBufferWriter xw, EntityInstance parent, Entity childEnt, AssessData data,
                               boolean showProps, boolean writeInferredEnt, boolean writeReverseRels) {

        List<EntityInstance> children = parent.getChildren(childEnt);
        // When containment is complete, an entity element is written even with no children, so an
        // empty element means a known-empty set. When containment is incomplete and there are no
        // children, nothing is written.
        boolean writeChildren = (children.size() > 0) || parent.isContainmentComplete(childEnt);
        if (writeChildren) {
            // The inferred attribute on the entity element is written only when inferred entities
            // are being written.
            if(writeInferredEnt) {
                xw.openElement("entity", new String[] {"id", "inferred"},
                        new String[] {childEnt.getName(), AttributeValueXmlUtils
                                .toXmlString(childEnt.isInferred(), (byte) 1, childEnt.getRulebase().getTimeZone())});
            } else {
                xw.openElement("entity", new String[] {"id"}, new String[] {childEnt.getName()});
            }
            
            for (EntityInstance childInst : children) {
                writeEntityInstance(xw, childInst, data, showProps, writeInferredEnt, writeReverseRels);
            }
            
            xw.closeElement("entity");
        }
    }

    /**
     * Write the specified entity instance wrapped in an instance element.
     *
     * @param xw The writer to write output to.
     * @param inst The entity instance to write.
     * @param data The assess data that has the outcome configurations per entity instance.
     * @param showProps Whether to output the value properties.
     * @param writeInferredEnt Whether inferred entities should be written out or not.
     * @param writeReverseRels Whether reverse relationships should be written out.
     */
    public static void writeEntityInstance(XMLStringBufferWriter xw, EntityInstance inst, AssessData data,
                                     boolean showProps, boolean writeInferredEnt, boolean writeReverseRels) {
        xw.openElement("instance", new String[]{"id"}, new String[]{inst.getName()});
        writeInstanceContent(xw, inst, data, showProps, writeInferredEnt, writeReverseRels);
        xw.closeElement("instance");
    }

    /**
     * Write the content of the specified entity instance: its requested outcomes, its known non-inferred attributes and
     * relationships, and its child entities.
     *
     * @param xw The writer to write output to.
     * @param inst The entity instance to write.
     * @param data The assess data that has the outcome configurations per entity instance.
     * @param showProps Whether to output the value properties.
     * @param writeInferredEnt Whether inferred entities should be written out or not.
     * @param writeReverseRels Whether reverse relationships should be written out.
     */
    public static void writeInstanceContent(XMLStringBufferWriter xw, EntityInstance inst, AssessData data, boolean showProps,
                                      boolean writeInferredEnt, boolean writeReverseRels) {
        Entity ent = inst.getEntity();

        AssessEntityInstance assessInst = null;
        try {
            // Null data means no outcomes. An instance missing from the request data is logged at
            // info level and treated as having no outcomes.
            assessInst = (data != null) ? data.getInstance(new AssessEntityInstanceIdentifier(inst)) : null;
        } catch (UnknownEntityInstanceException ex) {
            Logger logger = LogManager.getLogger(GenericResponseWriter11.class);
            logger.info("Found entity instance '" + ent.getName() + "[" + inst.getName() + "]' that wasn't provided in the request.");
        }

        if (assessInst != null) {
            // Requested outcomes are written first, each with its decision report, in the order of
            // the outcome map's values.
            for (AttributeOutcome outcome : assessInst.getAttributeOutcomes().values()) {
                Attribute attr = ent.getAttribute(outcome.getId());
                writeAttribute(xw, inst, attr, outcome, showProps);
            }
        }
        for (Attribute attr : ent.getAttributes()) {
            // Attributes without an outcome are written only when they are known and not inferred.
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
        for (Relationship rel : ent.getRelationships()) {
            // Containment relationships are skipped because children appear as nested entity
            // elements below. Reverse-direction relationships are included only when
            // writeReverseRels is set.
            if (!rel.isContainmentRelationship()
                    && rel.isKnown(inst)
                    && !rel.isInferred(inst)
                    && (writeReverseRels || rel.isPrimaryDirection())
                    && (assessInst == null || !assessInst.getRelationOutcomes().containsKey(rel.getName()))) {
                writeRelationship(xw, inst, rel, null, showProps);
            }
        }
        for (Entity childEnt : ent.getChildEntities()) {
            // Inferred child entities are skipped unless writeInferredEnt is set.
            if (writeInferredEnt || !childEnt.isInferred()) {
                writeEntitySet(xw, inst, childEnt, data, showProps, writeInferredEnt, writeReverseRels);
            }
        }
    }
}
