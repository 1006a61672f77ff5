/*
 * Reports a missing collection under the code CollectionNotFound; the caller supplies the text,
 * and the collection name, when given, is exposed as a named argument.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;
import com.oracle.determinations.util.localization.LocalizableMessage;

/**
 * A collection (workspace) that the request names does not exist, or none or too many were given.
 */
public class CollectionNotFoundException extends HubRuntimeException implements DisplayableMessageException, CodedMessage {

	private static final long serialVersionUID = 1L;

	private final String[] argumentNames;
	private final Object[] messageArgs;

	public CollectionNotFoundException(String message) {
		super(message);
		// Empty rather than null, so callers of the argument getters get zero-length arrays
		// instead of null.
		this.argumentNames = new String[0];
		this.messageArgs = new Object[0];
	}

	public CollectionNotFoundException(String message, String collectionName) {
		super(message);
		this.argumentNames = new String[] { "CollectionName" };
		// The name is stored only as an argument; it is not added to the message text.
		this.messageArgs = new Object[] { collectionName };
	}

	@Override
	public LocalizableMessage getDisplayableMessage() {
		return new LocalizableMessage(getMessage());
	}

	@Override
	public String getMessageCode() {
		return "CollectionNotFound";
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
