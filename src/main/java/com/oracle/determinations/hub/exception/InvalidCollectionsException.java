/*
 * A runtime exception for invalid collections that stores a LocalizableMessage for display. The
 * superclass gets the message's text, formatted once with MessageFormat at construction, as its
 * own message.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.util.localization.LocalizableMessage;

import java.text.MessageFormat;

public class InvalidCollectionsException extends HubRuntimeException implements DisplayableMessageException
{
	private static final long serialVersionUID = 1L;
	LocalizableMessage displayableMessage;

	public LocalizableMessage getDisplayableMessage() {
		return displayableMessage;
	}

	public InvalidCollectionsException(LocalizableMessage displayableMessage)
	{
		super(MessageFormat.format(displayableMessage.getMessageUnformatted(), displayableMessage.getMessageArgs()));
		this.displayableMessage = displayableMessage;
	}

}
