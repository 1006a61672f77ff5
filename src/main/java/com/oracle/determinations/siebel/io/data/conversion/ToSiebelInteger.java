/*
 * Formats numeric values as whole-number text for Siebel integer fields, using US symbols and no
 * grouping or decimal part.
 */
package com.oracle.determinations.siebel.io.data.conversion;

import com.oracle.determinations.siebel.io.metamodel.RepositoryDataType;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class ToSiebelInteger implements ToSiebel, Serializable
	{
	private static final long serialVersionUID = 1L;
	public static final ToSiebelInteger INSTANCE = new ToSiebelInteger();
	private final DecimalFormat m_Formatter;
	
	private ToSiebelInteger()
		{
		// Pattern # keeps no fraction digits, so values round half-even: 2.5 gives 2, 3.5 gives 4,
		// and 1234567 stays 1234567.
		m_Formatter = new DecimalFormat("#", new DecimalFormatSymbols(Locale.US));
		}

	public boolean convertsTo(final RepositoryDataType type)
		{
		return (type == RepositoryDataType.INTEGER);
		}

	public String toSiebelFormat(final Object val)
		{
		if (val == null)
			return ("");

		// DecimalFormat is not thread-safe, so each call formats with its own clone of the shared
		// instance.
		DecimalFormat formatter = (DecimalFormat)m_Formatter.clone();
		return (formatter.format((Number)val));
		}

	private Object readResolve() throws ObjectStreamException
		{
		return (INSTANCE);
		}

	@Override
	public String toString()
		{
		return ("ToSiebelInteger");
		}
	}
