/*
 * A permission exception for a missing login. It uses the single-argument parent constructor, so
 * the user-permission flag is true.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.util.localization.LocalizableMessage;

public class HubNotLoggedInException extends HubPermissionException {
	
	private static final long serialVersionUID = -7305542591839031787L;
	
	public HubNotLoggedInException() {
		super(new LocalizableMessage("Not logged in"));
	}

	public HubNotLoggedInException(LocalizableMessage message) {
		super(message);
	}

}
