package com.oracle.determinations.interview.engine;

import java.util.Collection;
import java.util.HashMap;

/**
 * Describes one failed rulebase or module when a RulebaseChangeSet is applied. The identifier
 * names that rulebase or module.
 */
public final class RulebaseChangeSetError {
	
	public static final int ERROR_RULEBASE = 1;
	public static final int ERROR_MODULE = 2;
	
	/**
	 * -1 means no type, but every constructor overwrites it with the caller's value.
	 */
	private int errorType = -1;
	private String identifier;
	private String reason;
	
	/**
	 * Used as a set: keys are identifiers and values are always null, so a repeated identifier is
	 * stored once.
	 */
	private HashMap unloadedRulebases = new HashMap();
	
	public RulebaseChangeSetError(int errorType,String identifier,String reason) {
		this.errorType = errorType;
		this.identifier = identifier;
		this.reason = reason;
	}
	
	public int getErrorType() {
		return errorType;
	}
	
	public String getIdentifier() {
		return identifier;
	}
	
	public String getReason() {
		return reason;
	}
	
	/**
	 * Iteration follows HashMap order, not the order identifiers were added.
	 */
	public Collection getUnloadedRulebases() {
		return unloadedRulebases.keySet();
	}
	
	/**
	 * The rulebase will have been loaded prior to the modification taking place.
	 * This list indicates the ones that have been unloaded.
	 * The unloaded rulebases indicated by the identifiers inserted into this method
	 * are unloaded AFTER unsuccessfully applying the change set.
	 * @param rbIdentifier
	 */
	public void addUnloadedRulebase(String rbIdentifier) {
		unloadedRulebases.put(rbIdentifier,null);
	}
	
}
