package com.oracle.determinations.server.assess.data;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.DecisionReportOptions;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.InferencingType;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.server.assess.AssessConfig;
import com.oracle.determinations.server.assess.RuleSessionUtils;

import java.util.HashMap;

/**
 * A decision report for a phrase 
 */
public final class AssessDecisionReport extends AssessDecisionNodeHolder
{
	/** the style */
	private final byte style;
	
	/** the nodes */
	private final HashMap<Integer, AssessDecisionNode> allNodes = new HashMap<Integer, AssessDecisionNode>();

	/**
	 * Create a decision report
	 * @param decisionReport the engine struct
	 * @param style the style
	 */
	public AssessDecisionReport(DecisionReportNode decisionReport, byte style) 
	{
		// A null engine report, as produced by generate for style 0, gives a report with no
		// children and null rule tags.
		this.style = style;
		if (decisionReport != null) {
			setRuleTags(decisionReport.getRuleTags());
			addChildren(this, decisionReport);	
		}
	}
	
	/**
	 * Add child nodes 
	 * 
	 * @param parent the parent
	 * @param n the current decision node
	 */
	private void addChildren(AssessDecisionNodeHolder parent, DecisionReportNode n)
	{
		// Convert engine attribute, or relationship decision nodes into AssessDecisionNodes. If an attribute or
		// relationship has already been proven at some point in this tree, then add a reference node simply to
		// tell the consumer it has already been proven. 
		AssessDecisionNodeHolder nextParent = parent;
		// An already-proven node is not recursed into, so each engine node is expanded only at its
		// first appearance.
		boolean alreadyProven = false;
		
		// Process rels. Relationship nodes are skipped in style 2
		if (n.getRelationship() != null) {
			// Style 2 adds no relationship node, but the node's children are still processed and
			// attached to the same parent.
			if (style != OutcomeStyle.BASE_ATTRIBUTES) {
				// allNodes is keyed by engine node id and is shared by relationship and attribute
				// nodes.
				AssessDecisionNode alreadyProveNode = allNodes.get(n.getNodeId());
				alreadyProven = (alreadyProveNode != null);
				if (alreadyProven) {
					parent.addChild(new AssessReferenceDecisionNode(alreadyProveNode));
				} else {
					AssessDecisionNode an = new AssessRelationshipDecisionNode(n);
					allNodes.put(n.getNodeId(), an);
					parent.addChild(an);
					
					// Need to now nest siblings under the rel
					nextParent = an;
				}		
			}
		}
			
		// Process attr.
		else if (n.getAttribute() != null) {
			// In style 2, inferred attributes and unknown intermediate attributes are skipped
			boolean isInferred = (n.getAttribute().isUnknown(n.getEntityInstance()) && 
				n.getAttribute().getInferencingType() == InferencingType.INTERMEDIATE_ATTR) ||
				n.getAttribute().isInferred(n.getEntityInstance());
			// In style 2, inferred attributes and unknown intermediate attributes add no node.
			// Their children are still visited under the current parent.
			if (!isInferred || style != OutcomeStyle.BASE_ATTRIBUTES) { 
				AssessDecisionNode alreadyProveNode = allNodes.get(n.getNodeId());
				alreadyProven = (alreadyProveNode != null);
				// In style 2 a repeated attribute adds nothing, and its children are not visited
				// again.
				if (alreadyProven && style != OutcomeStyle.BASE_ATTRIBUTES) {
					parent.addChild(new AssessReferenceDecisionNode(alreadyProveNode));
				} else if (!alreadyProven) {
					AssessDecisionNode an = new AssessAttributeDecisionNode(n);
					allNodes.put(n.getNodeId(), an);
					parent.addChild(an);
					
					// Need to now nest siblings under the attr
					nextParent = an;
				}
			}
		}

		// Recurse if not a leaf and not already proven
		if (!(n.isLeaf()) && !alreadyProven) {
			// Children of skipped nodes attach to the nearest ancestor that was added.
			for (DecisionReportNode childNode : n.getChildren()) {
				addChildren(nextParent, childNode);
			}
		}
	}
	
	/**
	 * Get the style 
	 * @return the style
	 */
	public byte getStyle()
	{
		return style;
	}
	
	/**
	 * Generate a decision report based on the known/unknown style specified in the editor configuration
	 * @param outcome the outcome
	 * @param config   the editor configuration
	 * @param session the run time rule session
	 * @return the decision graph
	 */
	public static AssessDecisionReport generate(AssessOutcome outcome, AssessConfig config, Session session)
	{
		// Cache config params
		boolean showInvisible = config.showInvisible();
		boolean showSilent = config.showSilent();
		boolean resolveRels = config.resolveRelationships();
		
		DecisionReportNode n = null;
		EntityInstance inst = outcome.getParent().getIdentifier().getEntityInstance(session);
		DecisionReportOptions opts = DecisionReportOptions.create();
		opts = opts.withSilentInvisible(showSilent, showInvisible);
		
		byte style;
		
		// Attr
		if (outcome instanceof AttributeOutcome) {
			// The attribute is resolved through the outcome's parent entity and throws
			// UnknownAttributeException if it is undefined.
			Attribute attr = RuleSessionUtils.getAttribute(outcome.getId(), outcome.getParent(), session);
			// Attr has unknown outcome
			if (attr.isUnknown(inst)) {
				style = outcome.getUnknownOutcomeStyle();
				
				// Include hypothetical instances when relationships are to be resolved
				opts = opts.withHypothetical(resolveRels);
			} else {
				// Attr has a known outcome
				style = outcome.getKnownOutcomeStyle();
			}
			// Style 0 requests no engine report. The result is empty but keeps the style.
			if (style != OutcomeStyle.VALUE_ONLY) {
				n = attr.getDecisionReport(inst, opts);
			}
		}
			
		// Rels
		else {
			// Every outcome that is not an AttributeOutcome is handled as a relationship outcome.
			Relationship rel = RuleSessionUtils.getRelationship(session, outcome.getParent().getIdentifier().getEntityId(), outcome.getId());
			// rel has unknown outcome
			if (!rel.isKnown(inst)) {
				style = outcome.getUnknownOutcomeStyle();
				
				// Include hypothetical instances when relationships are to be resolved
				opts = opts.withHypothetical(resolveRels);
			} else {
				// rel has a known outcome
				style = outcome.getKnownOutcomeStyle();
			}
			if (style != OutcomeStyle.VALUE_ONLY) {
				n = rel.getDecisionReport(inst, opts);
			}
		}
		return new AssessDecisionReport(n, style);
	}
}
