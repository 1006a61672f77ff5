/*
 * Marks exceptions that expose a LocalizableMessage for showing to users.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.util.localization.LocalizableMessage;

public interface DisplayableMessageException {
	public LocalizableMessage getDisplayableMessage();

}
