package com.oracle.determinations.server.assess.data;

import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;

import java.util.ArrayList;
import java.util.List;

public final class AssessRelationshipDecisionNode extends AssessDecisionNode {
	
	// the name of the relationship this node represents
	private String 					relId;
	// the targets of the relationship this node represents
	private ArrayList<String> 		targets;
	// the state of the relationship ie known, uncertain or unknown
	private String					state;
	// the name of the entity the relationship points to
	private String 					targetEnt;
	
	// the string constants representing the state of the relationship
	public static final String 		STATE_UNKNOWN 		= "unknown";
	public static final String 		STATE_UNCERTAIN 	= "uncertain";
	public static final String 		STATE_KNOWN 		= "known";

	/**
	 * Creates a decision node for the relationship of the given decision report node.
	 * @param node
	 * 
	 */
	AssessRelationshipDecisionNode(DecisionReportNode node) {
		// The identifier is built from the entity and instance names. A global instance therefore
		// keeps its entity's own name, unlike the EntityInstance constructor, which maps it to
		// "global".
		super(AssessDecisionNode.makeNodeId(node), node.getRelationship().getText(), new AssessEntityInstanceIdentifier(node.getEntityInstance().getEntity().getName(), node.getEntityInstance().getName()), node.getEntityInstance().isHypothetical(), node.getRelationship().isInferred(node.getEntityInstance()), node.getStartRelevance(), node.getEndRelevance(), node.getRuleTags());
		
		List<EntityInstance> targetInsts;
		// get the list of EntityInstances that the relationship this node represents points to 
		Relationship rel = node.getRelationship();
		EntityInstance inst = node.getEntityInstance();
		relId = rel.getName();
		targetEnt = rel.getTargetEntity().getName();
		
		// get the targets of the relationship which depends it's state
		if (rel.isUncertain(inst)) {
			state = STATE_UNCERTAIN;
			targetInsts = rel.getKnownTargets(inst);
		} else if (rel.isKnown(inst)) {
			state = STATE_KNOWN;
			targetInsts = rel.getAllTargets(inst);
		} else {
			// the relationship is not known
			state = STATE_UNKNOWN;
			targetInsts = rel.getKnownTargets(inst);
		}
		
		// When the relationship gives no target list, targets stays null and getTargets returns
		// null.
		if (targetInsts != null) {
			// The list is sized to the target count, and it keeps the order the relationship
			// returned.
			targets = new ArrayList<String>(targetInsts.size());
			for (EntityInstance targetInst : targetInsts) {
				targets.add(targetInst.getName());
			}
		}
	}

	/**
	 * Returns the name of the relationship associated with this node.
	 * @return
	 */
	public String getRelationshipId() {
		return relId;
	}


	/**
	 * Returns the names of the entity instances this node points to as a result of a relationship. If the
	 * relationship gave no target list, a <code>null</code> value will be returned.
	 * @return
	 */
	public ArrayList<String> getTargets() {
		return targets;
	}

	
	/**
	 * Returns the current state of the relationship that this node represents
	 * @return
	 */
	public String getState() {
		return state;
	}
	
	/**
	 * Returns the name of the entity which this node relates to as a result of a relationship.
	 * @return
	 */
	public String getTargetEntityId() {
		return targetEnt;
	}
}
