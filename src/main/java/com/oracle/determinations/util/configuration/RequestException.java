package com.oracle.determinations.util.configuration;

/**
 * A request from the runtime to the hub could not be made or did not complete (connection
 * failure, timeout, encryption error).
 */
public class RequestException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public RequestException(String message)
	{
		super(message);
	}

	public RequestException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
