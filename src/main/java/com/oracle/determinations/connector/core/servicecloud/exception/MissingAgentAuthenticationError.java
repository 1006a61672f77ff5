package com.oracle.determinations.connector.core.servicecloud.exception;

import java.io.Serializable;

/**
 * Thrown when no RN agent is found for the incoming token's account ID value.
 */
public class MissingAgentAuthenticationError extends RNAuthenticationError implements Serializable 
{
    private static final long serialVersionUID = 5071460130835704268L;

    /**
     * Error code for missing agent error.
     */
	public static final String MISSING_AGENT = RN_AUTHENTICATION_ERROR_DEFAULT + MISSING_AGENT_ERR;

	/**
	 * Constructor.
	 * @param msg
	 */
	public MissingAgentAuthenticationError (String msg)
	{
		// Resolves to "OPA-RN-206": the authentication base "OPA-RN-2" plus the "06" suffix.
		super(MISSING_AGENT, msg);
	}

}
