/*
 * Signals that a collection may not use a connection, carrying both names as English text and as
 * named arguments under the fixed code CollectionAccessDenied.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;
import com.oracle.determinations.util.localization.LocalizableMessage;

/**
 * A deployment in one collection uses a connection that the collection may not use.
 */
public class CollectionAccessException extends HubRuntimeException implements DisplayableMessageException, CodedMessage {

	private static final long serialVersionUID = 1L;

	private final String[] argumentNames;
	private final Object[] messageArgs;

	public CollectionAccessException(String collectionName, String dataServiceName) {
		// For collection Sales and connection Crm the text reads: The connection 'Crm' is not
		// available to the collection 'Sales'.
		super("The connection '" + dataServiceName + "' is not available to the collection '" + collectionName + "'");
		// Parallel to messageArgs: index 0 is the collection, index 1 the connection.
		this.argumentNames = new String[] { "CollectionName", "DataServiceName" };
		this.messageArgs = new Object[] { collectionName, dataServiceName };
	}

	@Override
	public LocalizableMessage getDisplayableMessage() {
		return new LocalizableMessage(getMessage());
	}

	@Override
	public String getMessageCode() {
		return "CollectionAccessDenied";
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
