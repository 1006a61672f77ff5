/*
 * Reports a missing project under the code ProjectNotFound, with the project name as an optional
 * named argument; getDisplayableMessage wraps the plain text for display.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;
import com.oracle.determinations.util.localization.LocalizableMessage;

/**
 * A project or deployment that the request names does not exist.
 */
public class ProjectNotFoundException extends HubRuntimeException implements DisplayableMessageException, CodedMessage {

	private static final long serialVersionUID = 1L;

	private final String[] argumentNames;
	private final Object[] messageArgs;

	public ProjectNotFoundException(String message) {
		super(message);
		// The one-argument form leaves both arrays empty, so the code carries no arguments.
		this.argumentNames = new String[0];
		this.messageArgs = new Object[0];
	}

	public ProjectNotFoundException(String message, String projectName) {
		super(message);
		this.argumentNames = new String[] { "ProjectName" };
		// Stored only as an argument; the text stays exactly as the caller passed it.
		this.messageArgs = new Object[] { projectName };
	}

	@Override
	public LocalizableMessage getDisplayableMessage() {
		return new LocalizableMessage(getMessage());
	}

	@Override
	public String getMessageCode() {
		return "ProjectNotFound";
	}

	@Override
	public String[] getArgumentNames() {
		return argumentNames;
	}

	@Override
	public Object[] getMessageArgs() {
		return messageArgs;
	}
}
