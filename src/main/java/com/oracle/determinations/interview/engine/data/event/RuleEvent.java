package com.oracle.determinations.interview.engine.data.event;

import com.oracle.determinations.engine.DecisionReportFlag;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.util.List;

/**
 * A <tt>RuleEvent</tt> represents an event ocurring with Rule execution.
 * The Rule associated with this <tt>RuleEvent</tt> has raised an event
 * during the last evaluation of the Rule.
 * Possible types of events are Errors and Warnings.
 * 
 * This interface defines API for retriving the occurred event, also providing access
 * information that the event refers to.
 */
public interface RuleEvent {

	/**
	 * Returns the name of this <tt>RuleEvent</tt>.
	 * 
	 * @return name
	 */
	public String getName();
	/**
	 * Returns the parameters given with this <tt>RuleEvent</tt>.
	 * 
	 * @return parameters
	 */
	public String getParameters();
	
	/**
	 * Returns the parameters given with this <tt>RuleEvent</tt>, parsed as
	 * array.  
	 * 
	 * @return parameters
	 */
	public String[] getParasedParams();
	
	
	/**
	 * Retrieves the <tt>InterviewInstanceIdentifier</tt>, this 
	 * <tt>RuleEvent</tt> is related to.
	 * 
	 * @return InterviewInstanceIdentifier
	 */
	public InterviewInstanceIdentifier getContext();
	
	
	/**
	 * Decision report for this event with the implementation's default flags; GenericRuleEvent
	 * uses DecisionReportFlag.RELEVANT.
	 */
	public List getDecisionReport(InterviewSession iSession);
	
	/**
	 * Same as getDecisionReport(InterviewSession, DecisionReportFlag).
	 */
	public List getDecisoinReport(InterviewSession iSession, DecisionReportFlag flags);

	/**
	 * Generates the DecisionReport for this <tt>RuleEvent</tt>,
	 * restricted related to the given <tt>DecisionReportFlag</tt>.  
	 * 
	 * @param iSession
	 * @param flags
	 * @return decision report nodes related to this <tt>RuleEvent</tt>
	 */
	public List getDecisionReport(InterviewSession iSession, DecisionReportFlag flags);
}
