package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.engine.InferencingEvent;
import com.oracle.determinations.interview.engine.data.event.GenericRuleEvent;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

/**
 * <tt>RuleEvent</tt> representing an Error ocurring with Rule execution.&nbsp;
 * The Rule associated with this <tt>RuleEvent</tt> has raised an error
 * during the last evaluation of a Rule.
 */
public class RuleEventError extends GenericRuleEvent implements Error, CodedMessage{

	/**
	 * Null when the event was built without a code.
	 */
	private final String messageCode;

	/**
	 * Instantiates this <tt>RuleEventError</tt>, based on the given <tt>InferencingEvent</tt>.
	 * 
	 * @param event
	 */
	public RuleEventError(InferencingEvent event){
		
		// The superclass copies name, parameters, context and contributing attributes from the
		// event.
		super(event);
		messageCode = null;
	}

	public RuleEventError(InferencingEvent event, String messageCode){

		super(event);
		this.messageCode = messageCode;
	}
	
	
	/**
	 * Returns the message of this <tt>RuleEventError</tt>.
	 * 
	 * @return  message
	 */
	public String getMessage(){
		// Drops the first and last character of params; e.g. a 5-character params gives its middle
		// 3. Params shorter than 2 characters make substring throw.
		return params.substring(1, params.length()-1);
	}

	public String getMessageCode() {
		return messageCode;
	}

	/**
	 * A rule event belongs to no control.
	 */
	public boolean isRelated(InterviewControl ctrl){
		return false;
	}
}
