package com.oracle.determinations.siebel.io.data.conversion;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class ToXMLEscaped implements ToXML, Serializable
	{
	public static final ToXMLEscaped INSTANCE = new ToXMLEscaped();
	private static final long serialVersionUID = 8328762468945488070L;
	private ToXMLEscaped() { }

	/**
	 * Replaces '_' with "_und" and ' ' with "_spc", so "First Name" gives "First_spcName".
	 * Escaping '_' as well keeps "a_spc" distinct from "a spc": it becomes "a_undspc".
	 */
	public String toXMLFormat(final String xmlName)
		{
		// Stays null while nothing needs escaping, so the input itself is returned without a copy.
		StringBuffer builder = null;
		// xmlName must not be null.
		final int len = xmlName.length();
		
		int prev = 0;
		for (int i=0; i<len; i++)
			{
			char c = xmlName.charAt(i);
			// Don't create the builder unless we need to
			// escape characters.

			// escape _ since we're using that for our escapes.
			if (c == '_')
				{
				if (builder == null)
					{
					builder = new StringBuffer();
					}

				// copy over the part up to the underscore
				if (prev < i)
					{
					builder.append(xmlName.substring(prev, i));
					}

				// escape the value and move the last index to
				// 1 character after.
				builder.append("_und");
				// prev marks the start of the next run still to be copied.
				prev = i + 1;
				}

			// handle any special characters
			else if (c == ' ')
				{
				if (builder == null)
					{
					builder = new StringBuffer();
					}

				// copy over the part up to the escaped character
				if (prev < i)
					{
					builder.append(xmlName.substring(prev, i));
					}

				// escape the value and move the last index to
				// 1 character after.
				builder.append("_spc");
				prev = i + 1;
				}
			}

		// if we didn't modify the original and no prefix
		// is needed then no escape was needed
		if (builder == null)
			{
			if (!(xmlName.startsWith("xml") || xmlName.startsWith("XML")))
				{
				return (xmlName);
				}
			builder = new StringBuffer();
			}

		// copy the 'rest' of the original value (that wasn't replaced)
		if (prev < xmlName.length())
			{
			builder.append(xmlName.substring(prev));
			}

		// XML names can't start with 'xml', so prefix an underscore
		if (xmlName.startsWith("xml") || xmlName.startsWith("XML"))
			{
			// The test uses the original name and matches only all-lowercase or all-uppercase xml.
			// "xml_a" gives "_xml_unda", while "Xml" is not prefixed.
			builder.insert(0, '_');
			}

		return (builder.toString());
		}
	
	private Object readResolve() throws ObjectStreamException
		{
		return (INSTANCE);
		}

	@Override
	public String toString()
		{
		return ("ToXMLEscaped");
		}
	}
