package com.oracle.determinations.interview.engine.data.error;

/**
 * An attachment (or signature) is larger than the configured maximum for one file.
 */
public class AttachmentExceedsLimitError extends ControlError {

	private final int maxMB;

	public AttachmentExceedsLimitError(String fileName, String controlId, int maxMB) {
		super("The attachment '" + fileName + "' is larger than the maximum size of " + maxMB + " MB.",
				"AttachmentExceedsLimitError", controlId);
		this.maxMB = maxMB;
	}

	public int getMaxMB() {
		return maxMB;
	}
}
