package com.oracle.determinations.interview.engine.data.error;

/**
 * An uploaded attachment file is empty.
 */
public class AttachmentEmptyError extends ControlError {

	public AttachmentEmptyError(String fileName, String controlId) {
		super("The attachment '" + fileName + "' is empty.", "AttachmentEmptyError", controlId);
	}
}
