/*
 * Leaves names unchanged except those starting with xml or XML, which get a leading underscore:
 * xmlData becomes _xmlData, while Xml-prefixed names pass unchanged since only those two spellings
 * are checked.
 */
package com.oracle.determinations.siebel.io.data.conversion;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class ToXMLNull implements ToXML, Serializable
	{
	public static final ToXMLNull INSTANCE = new ToXMLNull();
	private static final long serialVersionUID = 5604919488388639663L;
	private ToXMLNull() { }

	public String toXMLFormat(final String value)
		{
		if (!(value.startsWith("xml") || value.startsWith("XML")))
			return (value);

		return ('_' + value);
		}

	private Object readResolve() throws ObjectStreamException
		{
		return (INSTANCE);
		}

	@Override
	public String toString()
		{
		return ("ToXMLNull");
		}
	}
