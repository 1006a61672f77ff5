/*
 * Exposes a relationship explanation node to screens: each accessor reads the inherited node, and
 * the status checks ask the node's relationship about the node's own entity instance.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.RuleTag;

import java.util.List;

/**
 * An explanation node for a relationship.
 */
public class RelationshipExplanationNodeInterviewControl extends ExplanationNodeInterviewControl
{
	public Relationship getRelationship()
	{
		return node.getRelationship();
	}

	public List<RuleTag> getRuleTags()
	{
		return node.getRuleTags();
	}

	public boolean isKnown()
	{
		return node.getRelationship().isKnown(node.getEntityInstance());
	}

	public boolean isUncertain()
	{
		return node.getRelationship().isUncertain(node.getEntityInstance());
	}

	public boolean isUserSet()
	{
		return node.getRelationship().isUserSet(node.getEntityInstance());
	}

	/**
	 * True when no proving rule is attached to the relationship.
	 */
	public boolean isBaseLevel()
	{
		return node.getRelationship().getProvingRule() == null;
	}
}
