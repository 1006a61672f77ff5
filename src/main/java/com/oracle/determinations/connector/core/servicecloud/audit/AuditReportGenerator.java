package com.oracle.determinations.connector.core.servicecloud.audit;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.DecisionReportOptions;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewAttachment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Writes the audit report of a submitted interview: for each known value of each audit attribute
 * of the mapping, the decision report that proves it, as an HTML file that is saved with the
 * interview's other files.
 */
public final class AuditReportGenerator
{
    public static final String DEFAULT_FILE_NAME = "AuditReport.html";
    static final String TEMPLATE = "com/oracle/determinations/connector/core/servicecloud/audit/AuditReport.vm";

    private AuditReportGenerator() {}

    /**
     * Adds the audit report to the files, under the given file name (DEFAULT_FILE_NAME when null);
     * nothing is added when the mapping has no audit attributes.
     */
    public static void addAuditReportToAttachments(ConnectorContext context, Session session, List<InterviewAttachment> files, String fileName)
    {
        List<Attribute> auditAttrs = context.getConnectorMapping().getAuditAttrs();
        if (auditAttrs == null || auditAttrs.isEmpty())
            return;

        List<Map<String, Object>> reports = new ArrayList<Map<String, Object>>();
        DecisionReportOptions options = DecisionReportOptions.RELEVANT.withInvisible(true).withSilent(true);
        for (Attribute attr : auditAttrs)
        {
            for (EntityInstance inst : attr.getEntity().getEntityInstances(session))
            {
                if (!attr.isUnknown(inst))
                    reports.add(toNode(attr.getDecisionReport(inst, options), new HashSet<Integer>()));
            }
        }

        Map<String, Object> values = new HashMap<String, Object>();
        values.put("policyModel", context.getPolicyModelName());
        values.put("reports", reports);
        String html = context.getVelocityEngine().merge(TEMPLATE, values);
        files.add(new InterviewAttachment(fileName != null ? fileName : DEFAULT_FILE_NAME, html.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A report node as the template reads it: its text and the nodes that prove it; a node already
     * written is written again without its reasons.
     */
    private static Map<String, Object> toNode(DecisionReportNode node, HashSet<Integer> written)
    {
        Map<String, Object> result = new HashMap<String, Object>();
        String text = node.getAttribute() != null ? node.getAttributeText()
                      : (node.getRelationship() != null ? node.getRelationship().getName() : "");
        result.put("text", text);
        List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
        if (written.add(node.getNodeId()))
        {
            for (DecisionReportNode child : node.getChildren())
                children.add(toNode(child, written));
        }
        result.put("children", children);
        return result;
    }
}
