/*
 * Reports an unknown end point under the code InvalidEndpoint; the caller writes the text and the
 * end point name travels separately as the EndPointName argument.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;
import com.oracle.determinations.util.localization.LocalizableMessage;

/**
 * A metadata end point that the request names is not registered.
 */
public class InvalidEndpointException extends HubRuntimeException implements DisplayableMessageException, CodedMessage {

	private static final long serialVersionUID = 1L;

	private final String[] argumentNames;
	private final Object[] messageArgs;

	public InvalidEndpointException(String message, String endPointName) {
		// Only the given message becomes the text; the name is not appended, so callers include it
		// themselves if the text should show it.
		super(message);
		this.argumentNames = new String[] { "EndPointName" };
		this.messageArgs = new Object[] { endPointName };
	}

	@Override
	public LocalizableMessage getDisplayableMessage() {
		return new LocalizableMessage(getMessage());
	}

	@Override
	public String getMessageCode() {
		return "InvalidEndpoint";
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
