package com.oracle.determinations.interview.engine;

import java.util.List;

/**
 * Handles provisioning rulebases for security assignment.
 * Loads rulebases and sets their security.
 */
public interface RulebaseService {

	/**
	 * Obtain the list of rulebases sorted with respect to the precedence of other rulebases.
	 */
	public abstract InterviewRulebase[] listRulebases( SecurityToken token );
	

	/**
	 * Retrieve a rulebase given an id
	 * @param id <code>String</code> representing ID of rulebase
	 * @return The named rulebase or <code>null</code> if not found
	 */
	public abstract InterviewRulebase getRulebase( SecurityToken token,String id );
	
	/**
	 * Determine if a rulebase exists
	 * @param id <code>String</code> representing ID of rulebase
	 * @return <code>true</code> if exists, <code>false</code> otherwise
	 */
	public abstract boolean hasRulebase( String id );
	
	/**
	 * Applies the adds, replacements and removals in rbCS as one unit. The list is raw-typed;
	 * RulebaseChangeSetError is the type this package defines for failures.
	 */
	public abstract List applyChangeSet(RulebaseChangeSet rbCS);

	
}
