/*
 * Serialises decision reports for known attribute values as nested XML through an XMLWriter.
 * writeAuditReports visits every instance of each listed attribute's entity and passes each one to
 * writeAttributeAudit. writeAttributeAudit builds a report from the RELEVANT options with
 * invisible and silent turned on, then starts a recursive walk in writeReportNode. The walk shares
 * one set of visited node ids per report, so a node reached a second time is written as a short
 * back-reference instead of being expanded again. Any failure is rethrown as a DataWriterException
 * that keeps the original exception as its cause.
 */
package com.oracle.determinations.connector.core.webservice.xml.v12_2_1;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.DecisionReportOptions;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.RelationshipType;
import com.oracle.determinations.engine.RuleTag;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.datetime.YearMonthDayFormatter;
import com.oracle.determinations.util.xml.XMLAttributes;
import com.oracle.determinations.util.xml.XMLWriter;
import com.oracle.determinations.connector.core.webservice.exceptions.DataWriterException;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;

/**
 * Holds only static methods and keeps no state, so each call works only with the writer and
 * arguments passed to it.
 */
public class AuditReportWriter1221 {

    /**
     * Write audit report for each attribute instance where the value is known
     *
     * @param xw
     * @param auditAttrs
     * @param session
     */
    public static void writeAuditReports(XMLWriter xw,
            List<Attribute> auditAttrs,
            Session session) {
        // An exception on any instance ends the whole loop, so later instances get no report while
        // the elements already written stay in the writer.
        try {
            for (Attribute attr: auditAttrs) {
                // The instances come back as plain objects and are cast one at a time to
                // EntityInstance before being written.
                for (Object inst: attr.getEntity().getEntityInstances(session)) {
                    writeAttributeAudit(xw, attr, (EntityInstance) inst);
                }
            }
        } catch (Exception ex) {
            throw new DataWriterException("Error writing audit reports: " + ex.getMessage(), ex);
        }
    }

    /**
     * Writes one report element for attr on inst, or nothing at all when the value is unknown; the
     * error message names the attribute, the entity and the bracketed instance name so that a
     * failure can be located.
     */
    public static void writeAttributeAudit(XMLWriter xw,
            Attribute attr,
            EntityInstance inst) {
        try {
            // If the answer is known, produce the audit report
            if (!attr.isUnknown(inst)) {
                DecisionReportOptions options =
                    DecisionReportOptions.RELEVANT.withInvisible(true).withSilent(true);
                DecisionReportNode report = attr.getDecisionReport(inst, options);
                // A fresh set per report means back-references only ever point at nodes inside the
                // same report element; node ids are never deduplicated across two reports.
                HashSet<Integer> alreadyProven = new HashSet<Integer>();
                // Passing true makes only the root element be named report, while every nested
                // attribute node is named attribute-node.
                writeReportNode(xw, report, alreadyProven, true);
            }
        } catch (Exception ex) {
            throw new DataWriterException("Error writing audit report " +
                                          "for '" + attr.getName() +
                                          "' in '" + inst.getEntity().getName() +
                                          "[" + inst.getName() + "]" +
                                          "':" + " " + ex.getMessage(), ex);
        }
    }

    /**
     * Writes node n and then, depth first, its children. A node with a non-null attribute takes
     * the attribute branch; otherwise its relationship is read. Example: if node 7 sits under two
     * parents, the first visit writes it in full and the second writes an already-proven-node
     * element whose ref-node-id is 7.
     */
    private static void writeReportNode(XMLWriter xw,
                                        DecisionReportNode n,
                                        HashSet<Integer> alreadyProven,
                                        boolean first) throws IOException {

        if (!alreadyProven.contains(n.getNodeId())) {

            // The id is recorded before any child is visited, so a node that reappears beneath
            // itself also becomes a back-reference instead of recursing without end.
            alreadyProven.add(n.getNodeId());
            EntityInstance inst = n.getEntityInstance();
            Attribute attr = n.getAttribute();
            if (attr != null) {
                String elName = (first ? "report" : "attribute-node");
                // A capacity of nine covers every attribute this element can get: seven that are
                // always added plus the two optional relevance bounds.
                XMLAttributes xAttrs = new XMLAttributes(9);
                xAttrs.add("node-id", n.getNodeId());
                xAttrs.add("attribute-id", attr.getName());
                xAttrs.add("attribute-type", getTypeString(attr.getValueType()));
                xAttrs.add("entity-id", attr.getEntity().getName());
                xAttrs.add("instance-id", inst.getName());
                xAttrs.add("is-user-set", attr.isUserSet(inst));
                xAttrs.add("text", n.getAttributeText());
                // Relevance bounds are emitted only when they narrow the open range; a start equal
                // to EARLIEST or an end equal to LATEST is left off, so a node relevant for all
                // time carries neither attribute.
                if (n.getStartRelevance().compareTo(YearMonthDay.EARLIEST) != 0) {
                    xAttrs.add("start-relevance",
                        YearMonthDayFormatter.ISO_FORMATTER.format(n.getStartRelevance()));
                }
                if (n.getEndRelevance().compareTo(YearMonthDay.LATEST) != 0) {
                    xAttrs.add("end-relevance",
                        YearMonthDayFormatter.ISO_FORMATTER.format(n.getEndRelevance()));
                }
                xw.openElement(elName, xAttrs.getAttrArray(), xAttrs.getValArray());
                writeRuleTags(xw, n);

                // The value goes after the rule tags and before the child nodes, so the children
                // of the element come in the order tags, value, nested nodes.
                AttributeValueXmlUtils.writeAttributeValue(attr, inst, xw);

                for (Object cn: n.getChildren()) {
                    writeReportNode(xw, (DecisionReportNode)cn, alreadyProven, false);
                }
                xw.closeElement(elName);
            } else {
                // With no attribute, the node is treated as a relationship node whose source
                // instance is the node's entity instance.
                Relationship rel = n.getRelationship();
                XMLAttributes xAttrs = new XMLAttributes(9);
                xAttrs.add("node-id", n.getNodeId());
                xAttrs.add("relationship-id", rel.getName());
                xAttrs.add("relationship-type",
                    getRelationshipTypeString(rel.getRelationshipType()));
                xAttrs.add("source-entity-id", rel.getSourceEntity().getName());
                xAttrs.add("source-instance-id", inst.getName());
                xAttrs.add("target-entity-id", rel.getTargetEntity().getName());
                // Uncertain is tested before known, so a relationship that reports both is written
                // as uncertain; one that is neither is written as unknown.
                if (rel.isUncertain(inst)) {
                    xAttrs.add("relationship-state", "uncertain");
                } else if (rel.isKnown(inst)) {
                    xAttrs.add("relationship-state", "known");
                } else {
                    xAttrs.add("relationship-state", "unknown");
                }
                xAttrs.add("is-user-set", rel.isUserSet(inst));

                String subText = rel.getSubstitutedText(inst);
                // The substituted text for this instance is preferred, and the relationship's
                // plain text is used only when that is null.
                xAttrs.add("text", subText != null ? subText : rel.getText());
                if (n.getStartRelevance().compareTo(YearMonthDay.EARLIEST) != 0) {
                    xAttrs.add("start-relevance",
                        YearMonthDayFormatter.ISO_FORMATTER.format(n.getStartRelevance()));
                }
                if (n.getEndRelevance().compareTo(YearMonthDay.LATEST) != 0) {
                    xAttrs.add("end-relevance",
                        YearMonthDayFormatter.ISO_FORMATTER.format(n.getEndRelevance()));
                }

                List<EntityInstance> targets = rel.getAllTargets(inst);

                // When targets are null or empty and there are no child nodes, the element holds
                // only rule tags; otherwise the targets are listed first as entity-node elements,
                // followed by the nested report nodes.
                if (((targets == null) || (targets.size() == 0)) &&
                    n.getChildren().size() == 0) {
                        xw.openElement("relationship-node",
                                xAttrs.getAttrArray(), xAttrs.getValArray());
                        writeRuleTags(xw, n);
                        xw.closeElement("relationship-node");
                } else {
                    xw.openElement("relationship-node",
                            xAttrs.getAttrArray(), xAttrs.getValArray());
                    writeRuleTags(xw, n);

                    if (targets != null) {
                        for (EntityInstance target: targets) {
                            // The display text is the target's formatted identifying-attribute
                            // value when its entity has one, otherwise the instance name, so both
                            // attributes can end up holding the same name.
                            String text = (target.getEntity().getIdentifyingAttribute() != null
                                    ? target.getEntity().getIdentifyingAttribute().getFormattedValue(target)
                                            : target.getName());
                            xw.writeElement("entity-node",
                                new String[] {"instance-id", "text"},
                                new String[] {target.getName(), text});
                        }
                    }

                    for (Object cn: n.getChildren()) {
                        writeReportNode(xw, (DecisionReportNode)cn, alreadyProven, false);
                    }
                    xw.closeElement("relationship-node");
                }
            }
        } else {
            // Repeated node: an empty element that points back to the id of the node already
            // written in full.
            XMLAttributes xAttrs = new XMLAttributes(1);
            xAttrs.add("ref-node-id", Integer.toString(n.getNodeId()));
            xw.openElement("already-proven-node", xAttrs.getAttrArray(), xAttrs.getValArray());
            xw.closeElement("already-proven-node");
        }
    }

    /**
     * The reference-tags wrapper is written only when the node has at least one tag; a null or
     * empty list writes nothing.
     */
    private static void writeRuleTags(XMLWriter xw, DecisionReportNode node) throws IOException {
        List<RuleTag> ruleTags = node.getRuleTags();
        if ((ruleTags != null) && !ruleTags.isEmpty()) {
            xw.openElement("reference-tags");
            for (int i = 0; i < ruleTags.size(); i++) {
                xw.writeElement("reference-tag", ruleTags.get(i).getTag());
            }
            xw.closeElement("reference-tags");
        }
    }

    /**
     * Maps the byte value type to the name used in attribute-type. Any code outside the eight
     * listed throws IllegalArgumentException, which writeAttributeAudit turns into a
     * DataWriterException.
     */
    private static String getTypeString(byte type) {
        switch (type) {
        case 1    : return "boolean";
        case 8    : return "currency";
        case 4    : return "number";
        case 12   : return "number or currency";
        case 16   : return "date";
        case 64   : return "datetime";
        case -128 : return "timeofday";
        case 2    : return "text";
        default: throw new IllegalArgumentException("invalid type: " + type);
        }
    }

    /**
     * Compares by identity against the four relationship kinds; any other value throws
     * IllegalArgumentException, which the caller's catch then wraps.
     */
    private static String getRelationshipTypeString(RelationshipType type) {
        if (type == RelationshipType.MANY_TO_MANY) {
            return "ManyToMany";
        } else if (type == RelationshipType.MANY_TO_ONE) {
            return "ManyToOne";
        } else if (type == RelationshipType.ONE_TO_MANY) {
            return "OneToMany";
        } else if (type == RelationshipType.ONE_TO_ONE) {
            return "OneToOne";
        } else {
            throw new IllegalArgumentException("Unrecognised type: " + type.toString());
        }
    }

}
