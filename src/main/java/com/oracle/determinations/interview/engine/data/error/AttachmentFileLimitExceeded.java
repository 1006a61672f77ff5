/*
 * Defines a control error raised when an upload group holds more files than its limit. It keeps
 * the instance, group name and limit for callers and also puts them in the message text, where the
 * instance appears through its toString.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

/**
 * More files were attached to an upload group of an entity instance than the group allows.
 */
public class AttachmentFileLimitExceeded extends ControlError {

	private final InterviewInstanceIdentifier instance;
	private final String groupName;
	private final int maxFiles;

	public AttachmentFileLimitExceeded(InterviewInstanceIdentifier instance, String groupName, int maxFiles, String controlId) {
		// The second argument is the error code, the simple class name, and controlId ties the
		// error to a control.
		super("Too many files attached to '" + groupName + "' on '" + instance + "'. The maximum is " + maxFiles + ".",
				"AttachmentFileLimitExceeded", controlId);
		this.instance = instance;
		this.groupName = groupName;
		this.maxFiles = maxFiles;
	}

	public InterviewInstanceIdentifier getInstance() {
		return instance;
	}

	public String getGroupName() {
		return groupName;
	}

	public int getMaxFiles() {
		return maxFiles;
	}
}
