/*
 * Holds a plain message and an optional message code for a data adaptor failure. It names no
 * entity or attribute, and isRelated is always false.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

public class DataAdaptorError implements Error,CodedMessage {
	private final String msg;
	private final String messageCode;

	public DataAdaptorError(String message) {
		// Leaves the message code null.
		this(message,null);
	}

	public DataAdaptorError(String message,String messageCode) {
		this.msg = message;
		this.messageCode = messageCode;
	}

	public String getMessage() {
		return this.msg;
	}

	/**
	 * A data adaptor error belongs to no control.
	 */
	public boolean isRelated(InterviewControl ctrl) {
		return false;
	}

	public String getMessageCode(){
		return this.messageCode;
	}
}
