package com.oracle.determinations.connector.core.servicecloud.exception;

import java.io.Serializable;

/**
 * Thrown when no external user is found for the token user ID.
 * The external user can be a contact or an agent.
 */
public class MissingUserAuthenticationError extends RNAuthenticationError implements Serializable 
{
	private static final long serialVersionUID = -3575865305155960367L;

	/**
	 * Error code for missing user error.
	 */
	public static final String MISSING_USER = RNAuthenticationError.RN_AUTHENTICATION_ERROR_DEFAULT + RNAuthenticationError.MISSING_USER_ERR;

	/**
	 * Constructor.
	 * @param msg
	 */
	public MissingUserAuthenticationError (String msg)
	{
		// Resolves to "OPA-RN-207": the authentication base "OPA-RN-2" plus the "07" suffix, used
		// for either a contact or an agent.
		super(MISSING_USER, msg);
	}


}
