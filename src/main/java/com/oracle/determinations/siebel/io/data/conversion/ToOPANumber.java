/*
 * Parses number text into a Double for the engine through one shared instance, which readResolve
 * restores on deserialization. getValueType reports the combined number-or-currency code, while
 * convertsTo accepts only the plain number code.
 */
package com.oracle.determinations.siebel.io.data.conversion;

import com.oracle.determinations.engine.AttributeType;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class ToOPANumber implements ToOPA, Serializable
	{
	public static final ToOPANumber INSTANCE = new ToOPANumber();
	private static final long serialVersionUID = 6826441032230238066L;
	private ToOPANumber() { }

	public byte getValueType() { return AttributeType.NUMBER_OR_CURRENCY; }
	public boolean convertsTo(final byte haleyType) { return (haleyType == AttributeType.NUMBER); }

	/**
	 * INTEGER and NUMBER both become a Double, so "5" gives 5.0. Bad text throws
	 * NumberFormatException.
	 */
	public Object toOPAFormat(final String val) throws NumberFormatException
		{
		// Double.valueOf ignores surrounding whitespace and accepts exponents, so "1e3" gives
		// 1000.0, and null throws NullPointerException.
		return (Double.valueOf(val));
		}

	private Object readResolve() throws ObjectStreamException
		{
		return (INSTANCE);
		}

	@Override
	public String toString()
		{
		return ("ToOPANumber");
		}
	}
