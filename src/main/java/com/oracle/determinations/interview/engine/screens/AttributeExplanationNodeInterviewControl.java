/*
 * Exposes an explanation node's attribute by reading the inherited node on every call, so the
 * value is fetched from the node's entity instance each time rather than stored.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.RuleTag;

import java.util.List;

/**
 * An explanation node for an attribute value.
 */
public class AttributeExplanationNodeInterviewControl extends ExplanationNodeInterviewControl
{
	public Attribute getAttribute()
	{
		return node.getAttribute();
	}

	public Object getValue()
	{
		return node.getAttribute().getValue(node.getEntityInstance());
	}

	public List<RuleTag> getRuleTags()
	{
		return node.getRuleTags();
	}

	public boolean isUserSet()
	{
		return node.getAttribute().isUserSet(node.getEntityInstance());
	}

	/**
	 * Base level means the attribute has no proving rule, whatever its current value or whether
	 * the user set it.
	 */
	public boolean isBaseLevel()
	{
		return node.getAttribute().getProvingRule() == null;
	}
}
