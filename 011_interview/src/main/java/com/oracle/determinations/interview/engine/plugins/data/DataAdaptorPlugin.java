package com.oracle.determinations.interview.engine.plugins.data;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.SecurityToken;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.plugins.InterviewSessionPlugin;

/**
 * Obtains data from a source of data.
 *
 */
public interface DataAdaptorPlugin extends InterviewSessionPlugin
{
	/**
	 * Determine whether adaptor provides its own case IDs. If so, during a save operation, this save provider receives
	 * the caseID parameter as null.
	 *
	 * @return true if the adaptor provides its own case IDs
	 */
	boolean dataAdaptorProvidesCaseID();

	/**
	 * Load data with given data adaptor plugin.
	 *
	 * @param token Authentication token or null
	 * @param caseID Case ID. Depending on implementation, this may not be used. Careful provider instance registration / argument should be made.
	 * @param rulebase Interview rulebase loaded into user interface.
	 *
	 * @return Initialized interactive-based data with prompts and solution
	 */
	InterviewUserData load(SecurityToken token, String caseID, InterviewRulebase rulebase);

	/**
	 * List case IDs with given data adaptor plugin.
	 *
	 * @param token Authentication token or null
	 * @param rulebase Interview rulebase loaded into user interface.
	 *
	 * @return Array of cases. Array can be zero-length if null not desired.
	 */
	String[] listCases(SecurityToken token, InterviewRulebase rulebase);

	/**
	 * Saves data with given data adaptor plugin.
	 *
	 * @param token Authentication token or null
	 * @param caseID Original case ID or null
	 * @param session Interview session to extract data from
	 *
	 * @return Saved case's ID
	 */
	String save(SecurityToken token, String caseID, InterviewSession session);
}
