/*
 * Passes Siebel text values to the engine unchanged for the engine's text attribute type; a null
 * value stays null and no parsing or exception takes place.
 */
package com.oracle.determinations.siebel.io.data.conversion;

import com.oracle.determinations.engine.AttributeType;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class ToOPAText implements ToOPA, Serializable
	{
	public static final ToOPAText INSTANCE = new ToOPAText();
	private static final long serialVersionUID = 6527067472315336243L;
	private ToOPAText() { }

	public byte getValueType() { return AttributeType.TEXT; }
	public boolean convertsTo(final byte haleyType) { return (haleyType == AttributeType.TEXT); }
	public Object toOPAFormat(final String val) { return (val); }

	/**
	 * Deserialization returns the shared instance.
	 */
	private Object readResolve() throws ObjectStreamException
		{
		return (INSTANCE);
		}

	@Override
	public String toString()
		{
		return ("ToOPAText");
		}
	}
