package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.engine.InferencingEvent;
import com.oracle.determinations.interview.engine.data.event.GenericRuleEvent;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

/**
 * <tt>RuleEvent</tt> representing an Warning ocurring with Rule execution.&nbsp;
 * The Rule associated with this <tt>RuleEvent</tt> has raised a Warning
 * during the last evaluation of a Rule.
 */
public class RuleEventWarning extends GenericRuleEvent implements Warning {
	
	/**
	 * Instantiates this <tt>RuleEventWarning</tt>, based on the given <tt>InferencingEvent</tt>.
	 * 
	 * @param event
	 */
	public RuleEventWarning(InferencingEvent event){
		
		// All event data, including params, comes from the superclass.
		super(event);
	}
	
	
	/**
	 * Returns the message of this <tt>RuleEventWarning</tt>.
	 * 
	 * @return  message
	 */
	public String getMessage(){
		// Same trimming as RuleEventError: the first and last character of params are removed.
		// Params needs at least 2 characters.
		return params.substring(1, params.length()-1);
	}

	/**
	 * A rule event belongs to no control.
	 */
	public boolean isRelated(InterviewControl ctrl){
		return false;
	}
}
