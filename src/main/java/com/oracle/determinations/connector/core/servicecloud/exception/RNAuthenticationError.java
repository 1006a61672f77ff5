package com.oracle.determinations.connector.core.servicecloud.exception;

import java.io.Serializable;

/**
 * Authentication exception class.
 * 
 */
public class RNAuthenticationError extends ServiceCloudConnectorError implements Serializable
{
	private static final long serialVersionUID = -6127661049574389211L;

    /**
     * Invalid token error code.
     */
    public static final String INVALID_TOKEN         = RNAuthenticationError.RN_AUTHENTICATION_ERROR_DEFAULT + "01";

    /**
     * Expired token error code.
     */
    public static final String EXPIRED_TOKEN         = RNAuthenticationError.RN_AUTHENTICATION_ERROR_DEFAULT + "02";

    /**
     * Empty secret error code.
     */
    public static final String EMPTY_SECRET          = RNAuthenticationError.RN_AUTHENTICATION_ERROR_DEFAULT + "03";

    /**
     * Mismatched External Reference token error code.
     */
    public static final String MISMATCHED_TOKEN      = RNAuthenticationError.RN_AUTHENTICATION_ERROR_DEFAULT + "04";

    /**
     * Missing contact error code.
     */
    protected static final String MISSING_CONTACT_ERR = "05";
    
    /**
     * Missing agent error code.
     */
    protected static final String MISSING_AGENT_ERR   = "06";
    
    /**
     * Missing user (contact or agent) error code.
     */
    protected static final String MISSING_USER_ERR   = "07";
    
    /**
     * Already authorized error code.
     */
    protected static final String ALREADY_AUTHORIZED_ERR   = "08";

	/**
	 * The constructor.
	 * @param code
	 * @param msg
	 */
	public RNAuthenticationError (String code, String msg)
	{
		// The code is stored as passed. Subclasses build it from RN_AUTHENTICATION_ERROR_DEFAULT
		// plus a two-digit suffix, e.g. "OPA-RN-2" + "05" = "OPA-RN-205".
		super(code, msg);
	}

	/**
	 * The constructor
	 * @param msg The exception message.
	 * @param cause  The originating exception.
	 */
	public RNAuthenticationError (String msg, Throwable cause)
	{
		// The message comes first here, unlike the (code, msg) constructor. This records
		// DEFAULT_ERROR_CODE "OPA-RN-1", not an "OPA-RN-2xx" code, so callers that need an
		// authentication code must use the other form.
		super(ServiceCloudConnectorError.DEFAULT_ERROR_CODE, msg, cause);
	}

}
