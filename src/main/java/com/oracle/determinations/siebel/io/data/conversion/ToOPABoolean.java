/*
 * Parses Siebel boolean text into Boolean values for the engine's boolean attribute type, through
 * one shared instance.
 */
package com.oracle.determinations.siebel.io.data.conversion;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.siebel.io.exception.OPABooleanFormatException;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class ToOPABoolean implements ToOPA, Serializable
	{
	public static final ToOPABoolean INSTANCE = new ToOPABoolean();
	private static final long serialVersionUID = -4414804732658391892L;
	private ToOPABoolean() { }

	public byte getValueType() { return AttributeType.BOOLEAN; }
	public boolean convertsTo(final byte type) { return (type == AttributeType.BOOLEAN); }

	public Object toOPAFormat(final String val) throws OPABooleanFormatException
		{
		// Only Y and N, in either case, are accepted; null, empty or any other text, such as
		// "true", falls through to the exception.
		if ("Y".equalsIgnoreCase(val))
			return (Boolean.TRUE);
		if ("N".equalsIgnoreCase(val))
			return (Boolean.FALSE);

		throw (new OPABooleanFormatException(null, null));
		}

	/**
	 * Deserialization hands back the shared instance, so no second copy is created.
	 */
	private Object readResolve() throws ObjectStreamException
		{
		return (INSTANCE);
		}

	@Override
	public String toString()
		{
		return ("ToOPABoolean");
		}
	}
