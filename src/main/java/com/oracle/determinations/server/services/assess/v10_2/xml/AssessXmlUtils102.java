/*
 * Serialises assess results into XML through an XmlStringWriter, and reads the outcome and
 * relationship content of request elements. Error events become a SOAP fault that wraps an
 * error-response. Warning and generic events go into an events block. Each event writes its
 * message, its parameters and its decision report, and the report recurses through nested
 * attribute, relationship and reference nodes. The two parse methods either register an outcome
 * from style attributes on the start element or read the element's content as a value or a target
 * list. Their results are stored on the given AssessEntityInstance, and the reader must sit just
 * after that start element.
 */
package com.oracle.determinations.server.services.assess.v10_2.xml;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.server.assess.AssessResult;
import com.oracle.determinations.server.assess.data.AssessAttributeDecisionNode;
import com.oracle.determinations.server.assess.data.AssessDecisionNode;
import com.oracle.determinations.server.assess.data.AssessDecisionReport;
import com.oracle.determinations.server.assess.data.AssessEntityInstance;
import com.oracle.determinations.server.assess.data.AssessErrorRuleEvent;
import com.oracle.determinations.server.assess.data.AssessReferenceDecisionNode;
import com.oracle.determinations.server.assess.data.AssessRelationshipDecisionNode;
import com.oracle.determinations.server.assess.data.AssessRuleEvent;
import com.oracle.determinations.server.assess.data.AssessWarningRuleEvent;
import com.oracle.determinations.server.assess.data.AttributeOutcome;
import com.oracle.determinations.server.assess.data.OutcomeStyle;
import com.oracle.determinations.server.assess.data.RelationshipOutcome;
import com.oracle.determinations.server.exceptions.DeterminationsServerParseException;
import com.oracle.determinations.server.services.ServiceAction;
import com.oracle.determinations.server.services.assess.v10_0.xml.AssessXmlUtils10;
import com.oracle.determinations.server.util.format.AttributeValueFormatUtils;
import com.oracle.determinations.server.util.soap.SoapUtils;
import com.oracle.determinations.server.util.xml.XmlAttributes;
import com.oracle.determinations.server.util.xml.XmlConstants;
import com.oracle.determinations.server.util.xml.XmlStringWriter;
import com.oracle.determinations.util.xml.XMLUtilities;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Holds only static helpers. Every write method appends to the XmlStringWriter it is given, so the
 * caller decides where in the document the output lands and must keep opens and closes balanced
 * around these calls.
 */
public final class AssessXmlUtils102
{
    /**
     * Unlike the other writers here, this one creates its own writer and returns it wrapped by
     * SoapUtils.writeSoapFault with fault code "Client". The list must hold AssessRuleEvent
     * objects, since each entry is cast. An empty list still produces an empty events element
     * inside the fault.
     */
    public static XmlStringWriter writeErrorEventFault(ServiceAction action, List errorEvents, boolean writeProps)
    {
        XmlStringWriter xw = new XmlStringWriter();
        // The prefix is set before the first element is opened, so every element written below
        // carries the service's namespace prefix.
        xw.setCurrentPrefix(action.getParentService().getNamespacePrefix());

        xw.openElement("error-response");
        xw.writeElement("code", "assess.request.event.error");
        xw.writeElement("message", "The rulebase generated the following error events");
        xw.openElement("events");

        for (Object obj : errorEvents) {
            writeEvent((AssessRuleEvent) obj, xw, writeProps);
        }

        xw.closeElement("events");
        xw.closeElement("error-response");
        return SoapUtils.writeSoapFault("Client", "The rulebase generated the following error events", xw);
    }

    /**
     * Error events are not written here; they go through writeErrorEventFault instead. When both
     * the warning and generic lists are empty, nothing is written at all, not even an empty events
     * element. Warnings are always written before generic events.
     */
    public static void writeAssessResponseEvents(AssessResult result, XmlStringWriter xw)
    {
        boolean writeProps = result.getConfig().showEvents();

        if ((result.getWarningEvents().size() + result.getGenericEvents().size()) > 0) {
            xw.openElement("events");

            for (Object obj : result.getWarningEvents()) {
                writeEvent((AssessRuleEvent) obj, xw, writeProps);
            }
            for (Object obj : result.getGenericEvents()) {
                writeEvent((AssessRuleEvent) obj, xw, writeProps);
            }

            xw.closeElement("events");
        }
    }

    /**
     * The message depends on the event type: error and warning events supply their own message,
     * and any other event uses its raw parameter string. The parameters element is written even
     * when there are no parsed parameters. The decision report is nested inside the event element,
     * after the parameters.
     */
    public static void writeEvent(AssessRuleEvent event, XmlStringWriter xw, boolean writeProps)
    {
        xw.openElement("event",
                       new String[] {"entity-id", "instance-id", "name"},
                       new String[] {event.getEntityInstanceIdentifier().getEntityId(),
                                     event.getEntityInstanceIdentifier().getInstanceName(),
                                     event.getName()});

        String msg;
        // The error check comes first, so an event that matches both types takes its message from
        // the error branch.
        if (event instanceof AssessErrorRuleEvent) {
            msg = ((AssessErrorRuleEvent) event).getMessage();
        } else if (event instanceof AssessWarningRuleEvent) {
            msg = ((AssessWarningRuleEvent) event).getMessage();
        } else {
            msg = event.getParameters();
        }

        xw.writeElement("message", msg);
        xw.openElement("parameters");

        for (String param : event.getParsedParameters()) {
            xw.writeElement("value", param);
        }

        xw.closeElement("parameters");
        writeDecisionReport(event.getDecisionReport(), xw, writeProps);
        xw.closeElement("event");
    }

    /**
     * With the VALUE_ONLY style, nothing is written, so the caller gets no decision-report
     * element. Any other style writes its name as report-style and then each top-level node, each
     * of which recurses.
     */
    public static void writeDecisionReport(AssessDecisionReport dr, XmlStringWriter xw, boolean writeProps)
    {
        if (dr.getStyle() != OutcomeStyle.VALUE_ONLY) {
            xw.openElement("decision-report",
                           new String[] {"report-style"},
                           new String[] {OutcomeStyle.toString(dr.getStyle())});

            for (Object obj : dr.getChildren()) {
                writeDecisionReportNode((AssessDecisionNode) obj, xw, writeProps);
            }

            xw.closeElement("decision-report");
        }
    }

    /**
     * Reference nodes are written as a bare already-proven-node and return early, with no value,
     * properties or children. Attribute nodes get a start element and a value. Any other node is
     * cast to a relationship node and gets its targets. Children are written inside the parent's
     * element, so the XML nesting mirrors the decision tree.
     */
    public static void writeDecisionReportNode(AssessDecisionNode n, XmlStringWriter xw, 
                                               boolean writeProps)
    {
        if (n instanceof AssessReferenceDecisionNode) {
            writeAlreadyProvenNode((AssessReferenceDecisionNode) n, xw);
            return;
        }

        String elName;
        if (n instanceof AssessAttributeDecisionNode) {
            AssessAttributeDecisionNode attrNode = (AssessAttributeDecisionNode) n;
            elName = writeStartAttrDecisionNode(attrNode, xw);
            AssessXmlUtils10.writeAttributeValue(attrNode.getVal(), attrNode.getValueType() , xw);
        } else {
            AssessRelationshipDecisionNode relNode = (AssessRelationshipDecisionNode) n;
            elName = writeStartRelDecisionNode(relNode, xw);
            writeRelationshipTargets(relNode.getTargets(), xw);
        }

        if (writeProps) {
            // Decision nodes of the 12.2 engine carry rule tags in place of properties, so there
            // are none to write.
            AssessXmlUtils10.writeProperties(null, xw);
        }
        // Recursion depth equals the depth of the decision tree. Each child is closed before its
        // parent closes at the end of this method.
        for (Object obj : n.getChildren()) {
            writeDecisionReportNode((AssessDecisionNode) obj, xw, writeProps);
        }
        
        // The element name returned by the start helper is used here, so the close always matches
        // whichever element was opened.
        xw.closeElement(elName);
    }

    /**
     * There are three cases. If known-outcome-style is present, unknown-outcome-style is also
     * required, and an outcome with both styles is added. If only outcome-style is present, an
     * outcome with that single style is added. If neither is present, the element content is
     * parsed as the attribute's value. When both outcome-style and known-outcome-style are set,
     * the known/unknown pair wins and outcome-style is ignored. In the outcome branches the reader
     * is not touched.
     */
    public static void parseAttributeContent(XMLEventReader xr, StartElement el, String attrId, AssessEntityInstance inst)
    {
        String outStyle = XMLUtilities.getAttributeValue(el, XmlConstants.QOutcomeStyleAttr, null);
        String knownStyle = XMLUtilities.getAttributeValue(el, XmlConstants.QKnownOutcomeStyleAttr, null);

        if (outStyle != null || knownStyle != null) {
            if (knownStyle != null) {
                String unknownStyle = XMLUtilities.getAttributeValue(el, XmlConstants.QUnknownOutcomeStyleAttr,
                                                                     null);

                if (unknownStyle == null) {
                    throw new DeterminationsServerParseException("Expected attribute 'unknown-outcome-style'"
                                                                 + " for attribute outcome '" + attrId + "'.");
                }

                // An IllegalArgumentException from OutcomeStyle.fromString, for an unrecognised
                // style string, is rethrown as a parse exception that names the attribute.
                try {
                    inst.addOutcome(new AttributeOutcome(attrId,
                                                         OutcomeStyle.fromString(knownStyle),
                                                         OutcomeStyle.fromString(unknownStyle)));
                } catch (IllegalArgumentException ex) {
                    throw new DeterminationsServerParseException("Invalid outcome style specified for attribute '" + attrId + "'.");
                }
            } else {
                try {
                    inst.addOutcome(new AttributeOutcome(attrId,                                                        
                                                         OutcomeStyle.fromString(outStyle)));
                } catch (IllegalArgumentException ex) {
                    throw new DeterminationsServerParseException("Invalid outcome style specified for attribute '" + attrId + "'.");
                }
            }
        } else {
            try {
                // Value parsing consumes the element content from xr. Its IllegalArgumentException
                // is rethrown with the attribute id, the entity instance and the original message.
                inst.addAttribute(attrId, AssessXmlUtils10.parseAttributeValue(xr));
            } catch (IllegalArgumentException ex) {
                throw new DeterminationsServerParseException("Can not parse value for attribute '" + attrId +
                                                             "' in entity '" + 
                                                             inst.getIdentifier().toString() + "', " +
                                                             ex.getMessage());
            }
        }
    }

    /**
     * The outcome handling matches parseAttributeContent. Without style attributes, the element's
     * children are read as target elements, and their instance-id values are collected in document
     * order and stored with setRelationships. An element with no targets stores an empty list.
     * Stream errors are rewrapped as parse exceptions.
     */
    public static void parseRelationshipContent(XMLEventReader xr, StartElement el, String relId, AssessEntityInstance inst)
    {
        try {
            String outStyle = XMLUtilities.getAttributeValue(el, XmlConstants.QOutcomeStyleAttr, null);
            String knownStyle = XMLUtilities.getAttributeValue(el, XmlConstants.QKnownOutcomeStyleAttr,
                                                               null);

            if (outStyle != null || knownStyle != null) {
                if (knownStyle != null) {
                    String unknownStyle = XMLUtilities.getAttributeValue(el, XmlConstants.QUnknownOutcomeStyleAttr,
                                                                         null);

                    if (unknownStyle == null) {
                        throw new DeterminationsServerParseException("Expected attribute 'unknown-outcome-style'"
                                                                     + " for relationship outcome '" + relId + "'.");
                    }

                    try {
                        inst.addOutcome(new RelationshipOutcome(relId,
                                                                OutcomeStyle.fromString(knownStyle),
                                                                OutcomeStyle.fromString(unknownStyle)));
                    } catch (IllegalArgumentException ex) {
                        throw new DeterminationsServerParseException("Invalid outcome style specified for relationship '" + relId + "'.");
                    }
                } else {
                    try {
                        inst.addOutcome(new RelationshipOutcome(relId,
                                                                OutcomeStyle.fromString(outStyle)));
                    } catch (IllegalArgumentException ex) {
                        throw new DeterminationsServerParseException("Invalid outcome style specified for relationship '" + relId + "'.");
                    }
                }
            } else {
                // Parse child elements for targets
                String endEl = el.getName().getLocalPart();
                // This reads the first significant event after the relationship's start element.
                // The loop below expects it to be either a target start or the relationship's own
                // end tag.
                XMLEvent event = XMLUtilities.getNextSignificantEvent(xr, true);
                StartElement subEl;
                ArrayList targets = new ArrayList();

                while (true) {
                    // Only the local name is compared, so the loop stops at the closing tag of the
                    // relationship element, whatever its prefix.
                    if (XMLUtilities.isEndEventForTag(event, endEl)) {
                        break;
                    }
                    // Because of short-circuit evaluation, subEl is assigned only when the event
                    // is a start element. Any other event, such as a different element name,
                    // throws.
                    if (!event.isStartElement() ||
                        !(subEl = event.asStartElement()).getName().getLocalPart().equals("target")) {
                        throw new DeterminationsServerParseException("invalid element in relationship specification '"
                                                                     + relId + "' in entity instance '" +
                                                                     inst.getIdentifier().toString() + "'");
                    }

                    // Content, grab target instance id
                    String targetEnt = XMLUtilities.getAttributeValue(subEl,
                                                                      XmlConstants.QInstanceIdAttr,
                                                                      null);
                    // For example, a target element with no instance-id attribute fails here, and
                    // nothing is stored for this relationship.
                    if (targetEnt == null) {
                        throw new DeterminationsServerParseException("missing 'instance-id' attribute in target for relationship '"
                                                                     + relId + "' in entity '" + inst.getIdentifier().toString() + "'.");
                    }
                    targets.add(targetEnt);

                    // Skip to end target event
                    event = XMLUtilities.getNextSignificantEvent(xr);
                    // Everything inside a target is skipped until its end tag. The event after
                    // that end tag is then loaded for the next pass of the outer loop.
                    while (true) {
                        if (XMLUtilities.isEndEventForTag(event, "target")) {
                            event = XMLUtilities.getNextSignificantEvent(xr, true);
                            break;
                        }
                        event = XMLUtilities.getNextSignificantEvent(xr);
                    }
                }

                // The collected target list is stored under relId on the instance.
                inst.setRelationships(relId, targets);
            }                     
        } catch (XMLStreamException ex) {
            throw new DeterminationsServerParseException(ex.getMessage(), ex);
        }
    }

    /**
     * Opens the attribute-node element but leaves it open. It returns the name so
     * writeDecisionReportNode can close it after the value, properties and children. Boolean flags
     * go through the shared BOOLEAN formatter.
     */
    private static String writeStartAttrDecisionNode(AssessAttributeDecisionNode n, XmlStringWriter xw)
    {
        // At most ten attributes are added below, matching the 10 passed here.
        XmlAttributes attrs = new XmlAttributes(10);

        attrs.add("id", n.getId());
        attrs.add("entity-id", n.getInstance().getEntityId());
        attrs.add("instance-id", n.getInstance().getInstanceName());
        attrs.add("hypothetical-instance",
                  AttributeValueFormatUtils.toXmlString(n.isHypotheticalInstance(),
                                                        AttributeType.BOOLEAN));
        attrs.add("attribute-id", n.getAttributeId());
        attrs.add("type", AssessXmlUtils10.getTypeString(n.getValueType()));
        attrs.add("text", n.getText());
        attrs.add("inferred", AttributeValueFormatUtils.toXmlString(n.isInferred(),
                                                        AttributeType.BOOLEAN));

        // Relevance bounds that equal the EARLIEST or LATEST sentinels are left out. A node
        // relevant for all time therefore carries neither start-relevance nor end-relevance.
        if (!n.getRelevanceStart().equals(YearMonthDay.EARLIEST)) {
            attrs.add("start-relevance",
                      AttributeValueFormatUtils.toXmlString(n.getRelevanceStart().toLocalDate(),
                                                            AttributeType.DATE));
        }
        if (!n.getRelevanceEnd().equals(YearMonthDay.LATEST)) {
            attrs.add("end-relevance",
                      AttributeValueFormatUtils.toXmlString(n.getRelevanceEnd().toLocalDate(),
                                                            AttributeType.DATE));
        }

        xw.openElement("attribute-node", attrs);
        return "attribute-node";
    }

    /**
     * This is the relationship counterpart of writeStartAttrDecisionNode: it records source and
     * target entity ids and the node's state instead of a type and text, and leaves the element
     * open for the caller to close.
     */
    private static String writeStartRelDecisionNode(AssessRelationshipDecisionNode n, XmlStringWriter xw)
    {
        XmlAttributes attrs = new XmlAttributes(10);

        attrs.add("id", n.getId());
        attrs.add("source-entity-id", n.getInstance().getEntityId());
        attrs.add("source-instance-id", n.getInstance().getInstanceName());
        attrs.add("hypothetical-instance",
                  AttributeValueFormatUtils.toXmlString(n.isHypotheticalInstance(),
                                                        AttributeType.BOOLEAN));
        attrs.add("target-entity-id", n.getTargetEntityId());
        attrs.add("relationship-id", n.getRelationshipId());
        attrs.add("state", n.getState());
        attrs.add("inferred", AttributeValueFormatUtils.toXmlString(n.isInferred(),
                                                     AttributeType.BOOLEAN));
        if (!n.getRelevanceStart().equals(YearMonthDay.EARLIEST)) {
            attrs.add("start-relevance",
                      AttributeValueFormatUtils.toXmlString(n.getRelevanceStart().toLocalDate(),
                                                            AttributeType.DATE));
        }
        if (!n.getRelevanceEnd().equals(YearMonthDay.LATEST)) {
            attrs.add("end-relevance",
                      AttributeValueFormatUtils.toXmlString(n.getRelevanceEnd().toLocalDate(),
                                                            AttributeType.DATE));
        }

        xw.openElement("relationship-node", attrs);
        return "relationship-node";
    }

    /**
     * Only the referenced node's id is written, as an element with no content. The full node
     * appears elsewhere in the report.
     */
    private static void writeAlreadyProvenNode(AssessReferenceDecisionNode n, XmlStringWriter xw)
    {
        xw.writeElement("already-proven-node",
                        new String[] {"id"},
                        new String[] {n.getReferencedNode().getId()},
                        null);
    }

    /**
     * Each entry is cast to String and written as a target element, in list order. An empty list
     * writes nothing.
     */
    public static void writeRelationshipTargets(List targetNames, XmlStringWriter xw)
    {
        for (Object obj : targetNames) {
            xw.writeElement("target",
                            new String[] {"instance-id"},
                            new String[] {(String) obj},
                            null);
        }
    }
}
