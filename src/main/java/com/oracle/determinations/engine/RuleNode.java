package com.oracle.determinations.engine;

import java.util.Map;

/**
 * Interface for accessing metadata about rules.
 */
public interface RuleNode
{
	/**
	 * Returns the name of the rule or folder.
	 */
	String getName();

	/**
	 * Returns the type of this node.
	 */
	RuleNodeType getNodeType();

	/**
	 * Returns the properties for this rule node.
	 */
	Map getProperties();
}
