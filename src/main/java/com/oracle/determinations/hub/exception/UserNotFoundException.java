/*
 * Reports a missing user under the code UserNotFound; the optional user name becomes the UserName
 * argument and the text is the caller's.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;
import com.oracle.determinations.util.localization.LocalizableMessage;

/**
 * A user or API client that the request names does not exist.
 */
public class UserNotFoundException extends HubRuntimeException implements DisplayableMessageException, CodedMessage {

	private static final long serialVersionUID = 1L;

	private final String[] argumentNames;
	private final Object[] messageArgs;

	public UserNotFoundException(String message) {
		super(message);
		// Without a name both arrays are empty, so getArgumentNames and getMessageArgs return
		// zero-length arrays, never null.
		this.argumentNames = new String[0];
		this.messageArgs = new Object[0];
	}

	public UserNotFoundException(String message, String userName) {
		super(message);
		this.argumentNames = new String[] { "UserName" };
		// Index 0 in both arrays pairs the UserName key with the value.
		this.messageArgs = new Object[] { userName };
	}

	@Override
	public LocalizableMessage getDisplayableMessage() {
		return new LocalizableMessage(getMessage());
	}

	@Override
	public String getMessageCode() {
		return "UserNotFound";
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
