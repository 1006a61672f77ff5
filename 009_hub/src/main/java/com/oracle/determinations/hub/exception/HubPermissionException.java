/*
 * A checked exception that carries a LocalizableMessage for display. Its plain Exception message
 * is formatted once, at construction, from that message's pattern and arguments. A flag tells
 * user-permission failures apart from other permission failures.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.util.localization.LocalizableMessage;

import java.text.MessageFormat;

public class HubPermissionException extends Exception implements DisplayableMessageException
{
	private static final long serialVersionUID = 1L;
	LocalizableMessage displayableMessage;

	public LocalizableMessage getDisplayableMessage() {
		return displayableMessage;
	}
	
	private boolean isUserPermissionIssue;

	public HubPermissionException(LocalizableMessage displayableMessage, boolean issueUserPermission) {
		super(MessageFormat.format(displayableMessage.getMessageUnformatted(), displayableMessage.getMessageArgs()));
		this.displayableMessage = displayableMessage;
		this.isUserPermissionIssue = issueUserPermission;
	      }
	
/**
 * Defaults the flag to true, so a caller that passes only a message reports a user permission
 * issue.
 */
public HubPermissionException(LocalizableMessage displayableMessage) {
	this(displayableMessage, true);
}

public boolean getIsUserPermissionIssue() {
        return this.isUserPermissionIssue;
	}
}
