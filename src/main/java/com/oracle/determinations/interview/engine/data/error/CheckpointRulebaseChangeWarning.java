package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

/**
 * A session was restored from a checkpoint that was made with another version of the rulebase.
 */
public class CheckpointRulebaseChangeWarning implements Warning, CodedMessage {

	public String getMessage() {
		return "The checkpoint was created with a different version of the policy model.";
	}

	public String getMessageCode() {
		return "CheckpointRulebaseChangeWarning";
	}

	public boolean isRelated(InterviewControl ctrl) {
		return false;
	}
}
