package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.util.Map;

/**
 * One node of an explanation: an attribute, a relationship or an entity instance, with the
 * nodes it rests on as its controls.
 */
public abstract class ExplanationNodeInterviewControl extends LocalAbstractGroupInterviewControl
{
	protected DecisionReportNode node;
	private ExplanationNodeInterviewControl referenceNode;

	/**
	 * Makes the control for a report node and, unless the node was reached before, for the nodes
	 * below it.
	 */
	static ExplanationNodeInterviewControl create(DecisionReportNode node, LocalAbstractInterviewControl parent,
			Map<Integer, ExplanationNodeInterviewControl> seen)
	{
		ExplanationNodeInterviewControl ctrl;
		if (node.getAttribute() != null)
			ctrl = new AttributeExplanationNodeInterviewControl();
		else if (node.getRelationship() != null)
			ctrl = new RelationshipExplanationNodeInterviewControl();
		else
			ctrl = new EntityExplanationNodeInterviewControl();
		ctrl.node = node;
		ctrl.setParent((InterviewControlContainer) parent);
		ctrl.setScreen(parent.getScreen());
		ctrl.setControlTemplate(parent.getControlTemplate());
		ctrl.setId(parent.getScreen().generateUniqueID());
		ctrl.context = (node.getEntityInstance() == null) ? parent.getContext() : new InterviewInstanceIdentifier(node.getEntityInstance());
		ctrl.setText(node.getCurrentText());
		ExplanationNodeInterviewControl first = seen.get(node.getNodeId());
		if (first != null)
		{
			ctrl.referenceNode = first;
		}
		else
		{
			seen.put(node.getNodeId(), ctrl);
			for (DecisionReportNode child : node.getChildren())
				ctrl.controls.add(create(child, ctrl, seen));
		}
		return ctrl;
	}

	/** True if the node was explained earlier in the explanation (see getReferenceNode). */
	public boolean isAlreadyProven()
	{
		return referenceNode != null;
	}

	/** The node control where this node is explained, when it is already proven. */
	public ExplanationNodeInterviewControl getReferenceNode()
	{
		return referenceNode;
	}

	public boolean isLeaf()
	{
		return node.isLeaf();
	}

	/** True if the value was given by the user. */
	public abstract boolean isUserSet();

	/** True if nothing infers the value (it can only be given). */
	public abstract boolean isBaseLevel();
}
