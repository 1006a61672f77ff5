/*
 * Reports data over a size limit under the code ProjectTooLarge, keeping both sizes in the text
 * and as the Size and MaxSize arguments.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;
import com.oracle.determinations.util.localization.LocalizableMessage;

/**
 * Project or deployment data is larger than the configured maximum.
 */
public class ProjectTooLargeException extends HubRuntimeException implements DisplayableMessageException, CodedMessage {

	private static final long serialVersionUID = 1L;

	private final String[] argumentNames;
	private final Object[] messageArgs;

	public ProjectTooLargeException(String message, int size, int maxSize) {
		// For message Too big, size 12 and maxSize 10 the text becomes Too big (12 > 10); the
		// constructor does not compare the two numbers.
		super(message + " (" + size + " > " + maxSize + ")");
		this.argumentNames = new String[] { "Size", "MaxSize" };
		// The ints are boxed into Integer objects.
		this.messageArgs = new Object[] { size, maxSize };
	}

	@Override
	public LocalizableMessage getDisplayableMessage() {
		return new LocalizableMessage(getMessage());
	}

	@Override
	public String getMessageCode() {
		return "ProjectTooLarge";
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
