/*
 * Keeps an error rule event's parameter text as its message, with surrounding double quotes
 * removed.
 */
package com.oracle.determinations.server.assess.data;

import com.oracle.determinations.engine.InferencingEvent;
import com.oracle.determinations.server.assess.AssessConfig;

public final class AssessErrorRuleEvent extends AssessRuleEvent {
	
	private String msg;
	
	
	/**
	 * Creates a ruleEvent based on a given RuleEvent.
	 * 
	 * @param event
	 */
	public AssessErrorRuleEvent(InferencingEvent event, AssessConfig config) {
		super(event, config);
		msg = params;
		// One leading and one trailing quote are each stripped on their own, so "\"Age missing\""
		// gives "Age missing" and a lone "\"" gives an empty message.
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
