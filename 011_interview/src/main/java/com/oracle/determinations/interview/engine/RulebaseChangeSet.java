package com.oracle.determinations.interview.engine;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A set of changes to be made to a rulebase service
 * When applied the changes are to be committed atomically.
 * Adds, deletes, and updates are performed transactionally.
 * Upon success the rulebase service will contain the same items
 * as those added or updated.
 */
public final class RulebaseChangeSet {
	
	/**
	 * Keyed by rulebase identifier, so adding the same identifier twice keeps only the last
	 * stream. Streams are stored as given and are never read or closed here.
	 */
	private HashMap rulebaseFiles = new HashMap();
	/**
	 * Module streams follow the same rule, keyed by module name.
	 */
	private HashMap moduleFiles = new HashMap();
	/**
	 * The removal lists keep insertion order and keep duplicates.
	 */
	private ArrayList rulebasesToRemove = new ArrayList();
	private ArrayList modulesToRemove = new ArrayList();
	
	/**
	 * Get the rulebase files that need to be added or replaced.
	 * Each entry within the returned map is associated with the rulebase identifier.
	 * The value is an InputStream containing the corresponding rulebase. 
	 * <br/>
	 * <br/>
	 * The type of the values placed in this collection is "Rulebase Input Stream".
	 * That is, each entry will be an input stream that ultimately contains a ".rbz" file.
	 */
	public Map getRulebaseFiles() {
		// Returns the live map, not a copy, so callers can change the change set through it.
		return rulebaseFiles;
	}
	
	public Map getModuleFiles() {
		return moduleFiles;
	}
	
	public List getRulebasesToRemove() {
		return rulebasesToRemove;
	}
	
	public List getModulesToRemove() {
		return modulesToRemove;
	}
	
	public void addRulebaseToRemove(String rulebaseIdentifier) {
		rulebasesToRemove.add(rulebaseIdentifier);
	}
	
	public void addModuleToRemove(String moduleName) {
		modulesToRemove.add(moduleName);
	}
	
	public void addRulebaseFile(String rulebaseIdentifier,InputStream rbZipData) {
		rulebaseFiles.put(rulebaseIdentifier,rbZipData);
	}
	
	public void addModuleFile(String moduleName,InputStream moduleZipData) {
		moduleFiles.put(moduleName,moduleZipData);
	}
	
}
