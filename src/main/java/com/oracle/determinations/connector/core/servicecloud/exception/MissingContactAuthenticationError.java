package com.oracle.determinations.connector.core.servicecloud.exception;

import java.io.Serializable;

/**
 * Thrown when no Contact is found for the incoming token's member ID value.
 */
public class MissingContactAuthenticationError extends RNAuthenticationError implements Serializable
{
	private static final long serialVersionUID = -7605847848931741888L;

	/**
	 * Error code for missing contact error.
	 */
	public static final String MISSING_CONTACT = RN_AUTHENTICATION_ERROR_DEFAULT + MISSING_CONTACT_ERR;

	/**
	 * Constructor.
	 * @param msg
	 */
	public MissingContactAuthenticationError (String msg)
	{
		// Resolves to "OPA-RN-205": the authentication base "OPA-RN-2" plus the "05" suffix.
		super(MISSING_CONTACT, msg);
	}

}
