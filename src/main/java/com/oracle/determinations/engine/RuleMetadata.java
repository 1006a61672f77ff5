package com.oracle.determinations.engine;

/**
 * Interface for accessing arbitrary metadata about a rule.
 */
public interface RuleMetadata extends RuleNode
{
	/**
	 * Returns the unique ID assigned to the rule.
	 */
	String getId();
	
	/**
	 * Returns the full unique ID of the attribute concluded by the rule.
	 * 
	 * <p>If the rule concluded an object attribute matched by value, this 
	 * method returns the prefix, and the attribute can be obtained by calling
	 * getConcludedAttribute().
	 * 
	 */
	String getConcludedAttributeId();
	
	/**
	 * Returns the attribute concluded by the rule.
	 * 
	 * <p>A rule can only conclude a single attribute of a single entity.
	 * 
	 */
	Attribute getConcludedAttribute();
}
