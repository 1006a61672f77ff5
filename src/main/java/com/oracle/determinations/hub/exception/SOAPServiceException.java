/*
 * An unchecked exception for SOAP service failures that takes a message and, optionally, an
 * underlying cause.
 */
package com.oracle.determinations.hub.exception;

public final class SOAPServiceException extends RuntimeException
{
	public SOAPServiceException(final String msg)
	{
		super(msg);
	}

	public SOAPServiceException(final String msg, final Throwable cause)
	{
		super(msg, cause);
	}
}
