package com.oracle.determinations.util.reflection;

/**
 * Unchecked wrapper for an exception thrown by a method that was called by reflection. The cause
 * is the exception the called method threw.
 */
public class ReflectionTargetWrapperException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ReflectionTargetWrapperException(Throwable cause)
	{
		super(cause);
	}

	public ReflectionTargetWrapperException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
