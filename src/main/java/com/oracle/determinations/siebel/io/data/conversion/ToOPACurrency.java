/*
 * Converts currency text into the Double the engine holds for currency attributes, through one
 * shared instance. Both getValueType and convertsTo use the engine's currency code, and
 * readResolve returns INSTANCE, so a deserialized converter is the same object.
 */
package com.oracle.determinations.siebel.io.data.conversion;

import com.oracle.determinations.engine.AttributeType;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class ToOPACurrency implements ToOPA, Serializable
	{
	public static final ToOPACurrency INSTANCE = new ToOPACurrency();
	private static final long serialVersionUID = 6826441032230238066L;
	private ToOPACurrency() { }

	public byte getValueType() { return AttributeType.CURRENCY; }
	public boolean convertsTo(final byte haleyType) { return (haleyType == AttributeType.CURRENCY); }

	/**
	 * Takes plain decimal text only, so "12.50" gives 12.5. Grouped text such as "1,234" throws
	 * NumberFormatException, and null throws NullPointerException.
	 */
	public Object toOPAFormat(final String val) throws NumberFormatException
		{
		// Double.valueOf ignores surrounding whitespace and accepts a sign or exponent, so " 3e2 "
		// gives 300.0.
		return (Double.valueOf(val));
		}

	private Object readResolve() throws ObjectStreamException
		{
		return (INSTANCE);
		}

	@Override
	public String toString()
		{
		return ("ToOPACurrency");
		}
	}
