package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

/**
 * An error raised for one control, identified by its id (null when no control is known). The
 * attachment and signature errors share it.
 */
public class ControlError extends GenericError {

	private final String controlId;

	public ControlError(String message, String messageCode, String controlId) {
		super(message, messageCode);
		this.controlId = controlId;
	}

	public String getControlId() {
		return controlId;
	}

	/**
	 * Related to the control with the same id.
	 */
	@Override
	public boolean isRelated(InterviewControl ctrl) {
		return controlId != null && controlId.equals(ctrl.getId());
	}
}
