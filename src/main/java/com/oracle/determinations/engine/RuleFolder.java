package com.oracle.determinations.engine;

import java.util.List;

/**
 * Represents a folder where metadata about rules can be organized.
 */
public interface RuleFolder extends RuleNode
{
	/**
	 * Returns the list of this folder's children, which may be instances of RuleFolder or
	 * RuleMetadata.
	 */
	List getChildren();
}
