package com.oracle.determinations.engine.xds;

import java.io.IOException;

/**
 * IOException for XML read and write failures, so callers that handle IOException also catch
 * these.
 */
public class XMLIOException extends IOException
{
	private static final long serialVersionUID = -8924298860661978671L;

	/**
	 * Create a new <code>XMLIOException</code> with a general message
	 * attached.
	 */
	public XMLIOException()
	{
		super();
	}

	/**
	 * Create a new <code>XMLIOException</code> with the specified detail
	 * message attached.
	 * 
	 * @param message The message to attach.
	 */
	public XMLIOException(String message)
	{
		super(message);
	}

	/**
	 * Create a new <code>XMLIOException</code> that wraps the specified
	 * <code>Throwable</code> and has the specified detail message attached.
	 * 
	 * @param message The message to attach to the exception.
	 * @param cause The <code>Throwable</code> to wrap with this exception.
	 */
	public XMLIOException(String message, Throwable cause)
	{
		super(message);
		// The cause is attached with initCause, so getCause returns the wrapped Throwable.
		this.initCause(cause); 
	}
}
