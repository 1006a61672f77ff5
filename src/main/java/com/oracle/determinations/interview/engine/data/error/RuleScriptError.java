package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.engine.exceptions.RuleScriptException;

/**
 * A rule script failed while the rules were run.
 */
public class RuleScriptError extends GenericError {

	private final RuleScriptException exception;

	public RuleScriptError(RuleScriptException exception) {
		super(exception.getMessage(), "RuleScriptError");
		this.exception = exception;
	}

	/** The failure of the rule script. */
	public RuleScriptException getCause() {
		return exception;
	}

	public RuleScriptException getException() {
		return exception;
	}
}
