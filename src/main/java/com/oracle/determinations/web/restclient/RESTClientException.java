package com.oracle.determinations.web.restclient;

/**
 * A REST client request could not be made, or its response could not be read or was not the one
 * expected.
 */
public class RESTClientException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public RESTClientException(String message)
	{
		super(message);
	}

	public RESTClientException(Throwable cause)
	{
		super(cause);
	}

	public RESTClientException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
