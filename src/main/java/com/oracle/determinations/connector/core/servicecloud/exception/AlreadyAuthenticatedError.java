package com.oracle.determinations.connector.core.servicecloud.exception;

import java.io.Serializable;

/**
 * Thrown when the user is already authenticated.
 */
public class AlreadyAuthenticatedError extends RNAuthenticationError implements Serializable
{
	private static final long serialVersionUID = -3575865305155960367L;

	/**
	 * Error code for Already Authorized error.
	 */
	public static final String ALREADY_AUTHORIZED = RNAuthenticationError.RN_AUTHENTICATION_ERROR_DEFAULT + RNAuthenticationError.ALREADY_AUTHORIZED_ERR;

	/**
	 * Create error for Already Authorized problem.
	 * 
	 * @param msg  The error message
	 */
	public AlreadyAuthenticatedError (String msg)
	{
		// Resolves to "OPA-RN-208": the authentication base "OPA-RN-2" followed by the "08" suffix
		// defined in the parent class.
		super(ALREADY_AUTHORIZED, msg);
	}

}
