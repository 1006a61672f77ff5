package com.oracle.determinations.siebel.io.rulemodel;

/**
 * Abstraction of the rulebase rule modelling concept.
 */
public interface RuleModel {

	/**
	 * 
	 * @return The name of <code>this</code> modelled rulebase.
	 */
	String getName();
	/**
	 * 
	 * @param name The name of the modelled entity to be resolved.
	 * 
	 * @return The modelled {@link EntityModel} for <code>this</code> rulebase.
	 */
	EntityModel getEntityModel(String name);
}
