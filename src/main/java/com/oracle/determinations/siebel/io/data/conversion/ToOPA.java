/*
 * Converts Siebel text values into engine values of one attribute type.
 */
package com.oracle.determinations.siebel.io.data.conversion;

public interface ToOPA
	{
	byte getValueType();
	boolean convertsTo(final byte haleyType);
	Object toOPAFormat(final String val);
	}
