package com.oracle.determinations.server.assess.data;

import com.oracle.determinations.engine.RuleTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Abstract impl for holding children
 */
public abstract class AssessDecisionNodeHolder
{
	/** child nodes */
	private ArrayList<AssessDecisionNode> children = new ArrayList<AssessDecisionNode>();
	
	/** The tags */
	private List<RuleTag> ruleTags;
	
	/**
	 * Get the children
	 * @return the children
	 */
	public List<AssessDecisionNode> getChildren()
	{
		// This is a read-only view of the live child list.
		return Collections.unmodifiableList(children);
	}
	
	/**
	 * Add a child
	 * @param node the node
	 */
	void addChild(AssessDecisionNode node)
	{
		children.add(node);
	}
	
	/**
	 * Set the tags
	 * @param ruleTags the tags
	 */
	void setRuleTags(List<RuleTag> ruleTags)
	{
		this.ruleTags = ruleTags;
	}
	
	/**
	 * Get the rule tags
	 * @return the tags
	 */
	public List<RuleTag> getRuleTags()
	{
		// Null tags are returned as null, not as an empty list, so callers must check.
		if (ruleTags != null) {
			return Collections.unmodifiableList(ruleTags);
		}
		return null;
	}
}
