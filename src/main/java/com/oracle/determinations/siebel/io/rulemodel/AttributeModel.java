package com.oracle.determinations.siebel.io.rulemodel;

/**
 * Abstraction of the attribute rule modelling concept.
 */
public interface AttributeModel {

	/**
	 * 
	 * @return The name of the modelled attribute.
	 */
	String getName();
	
	/**
	 * 
	 * @return <code>true</code> if <code>this</code> attribute is inferred.
	 */
	boolean isInferred();
}
