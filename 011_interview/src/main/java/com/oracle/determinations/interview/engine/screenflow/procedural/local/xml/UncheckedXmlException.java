package com.oracle.determinations.interview.engine.screenflow.procedural.local.xml;

/**
 * An XML read or write failure of the flow XML reader and writer, passed on unchecked.
 */
public class UncheckedXmlException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public UncheckedXmlException(String message)
	{
		super(message);
	}

	public UncheckedXmlException(Throwable cause)
	{
		super(cause);
	}

	public UncheckedXmlException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
