package com.oracle.determinations.connector.core.servicecloud.exception;

import java.io.Serializable;

/**
 * Thrown when there is a problem saving a Contact (RN account).
 *
 */
public class ContactSaveError extends ServiceCloudConnectorError implements Serializable
{
	private static final long serialVersionUID = -2796603516869895618L;

	/**
	 * Constructor.
	 * @param msg  The error message.
	 */
    public ContactSaveError (String msg)
    {
    	// Uses the base code "OPA-RN-4" as the whole code, with no suffix appended.
    	super(CONTACT_SAVE_ERROR_DEFAULT, msg);
    }
}
