/*
 * Keeps a warning rule event's parameter text as its message, with surrounding double quotes
 * removed.
 */
package com.oracle.determinations.server.assess.data;

import com.oracle.determinations.engine.InferencingEvent;
import com.oracle.determinations.server.assess.AssessConfig;

public class AssessWarningRuleEvent extends AssessRuleEvent {
	
	private String msg;
	
	
	/**
	 * Creates a ruleEvent based on a given RuleEvent.
	 * 
	 * @param event
	 */
	public AssessWarningRuleEvent(InferencingEvent event, AssessConfig config) {
		super(event, config);
		msg = params;
		// Each end is checked separately: "\"Check income\"" becomes "Check income", while
		// "\"Check income" loses only its leading quote.
		if (params.startsWith("\"")) {
			msg = msg.substring(1);
		}
		if (msg.endsWith("\"")) {
			msg = msg.substring(0, msg.length()-1);
		}		
	}

	public String getMessage() {
		return msg;
	}
	
}
