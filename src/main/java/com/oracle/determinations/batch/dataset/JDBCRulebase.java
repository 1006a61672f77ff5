package com.oracle.determinations.batch.dataset;

/**
 * class to maintain the rulebase location String
 */
public class JDBCRulebase {	
	
	/**
	 * Set once in the constructor and never checked, so it may be null.
	 */
	public final String rulebaseLocation;
	
	public JDBCRulebase(String rulebaseLocation){
		this.rulebaseLocation = rulebaseLocation;
	}
}
