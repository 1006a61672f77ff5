package com.oracle.determinations.interview.engine.data.error;

/**
 * All attachments of a session together are larger than the configured total maximum.
 */
public class AttachmentsExceedLimitError extends GenericError {

	private final int maxMB;

	public AttachmentsExceedLimitError(int maxMB) {
		super("The attachments are larger than the maximum total size of " + maxMB + " MB.", "AttachmentsExceedLimitError");
		this.maxMB = maxMB;
	}

	public int getMaxMB() {
		return maxMB;
	}
}
