/*
 * A runtime exception with the fixed message Malformed key that reports, through CodedMessage, one
 * Name argument holding the given name. Its code is the one passed at construction, or
 * MalformedKeyException when none was given or null was passed.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;

public class MalformedKeyException extends HubRuntimeException implements CodedMessage
{
	private static final long serialVersionUID = 6711562679843583891L;
	private final String name;
	private final String messageCode;

	public MalformedKeyException(String name)
	{
		super("Malformed key");
		this.name = name;
		this.messageCode = null;
	}
	public MalformedKeyException(String name,String messageCode)
	{
		super("Malformed key");
		this.name = name;
		this.messageCode = messageCode;
	}

	public MalformedKeyException(Throwable cause, String name)
	{
		super("Malformed key", cause);
		this.name = name;
		this.messageCode = null;
	}
	public MalformedKeyException(Throwable cause, String name, String messageCode)
	{
		super("Malformed key", cause);
		this.name = name;
		this.messageCode = messageCode;
	}

	@Override
	public String getMessageCode()
	{
		// For example, new MalformedKeyException("x") returns MalformedKeyException here, while
		// new MalformedKeyException("x", "BadKey") returns BadKey.
		return messageCode == null ? "MalformedKeyException" : messageCode;
	}

	@Override
	public String[] getArgumentNames()
	{
		return new String[] { "Name" };
	}

	@Override
	public Object[] getMessageArgs()
	{
		return new Object[] { this.name };
	}
}
