/*
 * Gives an OnReturnResultEventHandler the rulebase and the assessment result being returned.
 * Unlike the think events, it carries no session or configuration.
 */
package com.oracle.determinations.server.assess.extensions.events;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.assess.AssessResult;

/**
 * The event object that defines out {@link OnReturnResultEventHandler}'s event.
 */
public final class OnReturnResultEvent implements AssessEvent
{
	private AssessResult result;
	private InterviewRulebase rb;
	
	public OnReturnResultEvent(final InterviewRulebase rb, final AssessResult result)
	{
		this.result = result;
		this.rb = rb;
	}
	
	/**
	 * Returns the result object itself rather than a copy.
	 */
	public AssessResult getResult()
	{
		return result;
	}
	
	public InterviewRulebase getRulebase()
	{
		return rb;
	}
}
