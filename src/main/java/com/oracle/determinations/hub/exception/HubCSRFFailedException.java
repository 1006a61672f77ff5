/*
 * A permission exception for CSRF token failures. Both constructors pass false for the
 * user-permission flag, so callers can tell it apart from ordinary permission denials.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.util.localization.LocalizableMessage;

public class HubCSRFFailedException extends HubPermissionException {
	private static final long serialVersionUID = 675530384901590931L;
	
	public HubCSRFFailedException() {
		super(new LocalizableMessage("CSRF token failure. Please close and relaunch the browser."), false);
	}

	public HubCSRFFailedException(LocalizableMessage displayableMessage) 
	{
		super(displayableMessage, false);
	}
}
