package com.oracle.determinations.util.authentication;

/**
 * Thrown when credentials are refused or cannot be checked.
 */
public class AuthenticationException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public AuthenticationException(String message)
	{
		super(message);
	}

	public AuthenticationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
