package com.oracle.determinations.siebel.io.rulemodel;

/**
 * Abstraction of the entity rule modelling concept.
 */
public interface EntityModel {

	/**
	 * 
	 * @return The {@link RuleModel} for <code>this</code> entity.
	 */
	RuleModel getRuleModel();
	/**
	 * 
	 * @return <code>true</code> when <code>this</code> entity is inferred.
	 */
	boolean isInferred();
	/**
	 * 
	 * @return The name of <code>this</code> entity.
	 */
	String getName();
	/**
	 * 
	 * @param name The name of the modelled attribute to be resolved.
	 * 
	 * @return The modelled {@link AttributeModel} for <code>this</code> entity.
	 */
	AttributeModel getAttributeModel(String name);
	/**
	 * 
	 * @return The parents entity model.
	 */
	EntityModel getParentEntityModel();
}
