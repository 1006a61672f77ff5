/*
 * Formats numbers as plain decimal text for Siebel number, currency and integer fields, using US
 * symbols and no grouping.
 */
package com.oracle.determinations.siebel.io.data.conversion;

import com.oracle.determinations.siebel.io.metamodel.RepositoryDataType;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class ToSiebelNumber implements ToSiebel, Serializable
	{
	public static final ToSiebelNumber INSTANCE = new ToSiebelNumber();
	/**
	 * The pattern always writes at least one fraction digit and at most fifteen, rounding
	 * half-even beyond that.
	 */
	private static final DecimalFormat m_Formatter = new DecimalFormat("##############0.0##############", new DecimalFormatSymbols(Locale.US));
	private static final long serialVersionUID = 8454153285132677552L;
	private ToSiebelNumber() { }

	public boolean convertsTo(final RepositoryDataType type)
		{
		return (type == RepositoryDataType.NUMBER || type == RepositoryDataType.CURRENCY || type == RepositoryDataType.INTEGER);
		}

	public String toOPASessionFormat(final Object val)
		{
		return (toSiebelFormat(val));
		}

	public String toSiebelFormat(final Object val)
		{
		if (val == null)
			return ("");

		// Each call clones the shared formatter because DecimalFormat is not thread-safe.
		DecimalFormat formatter = (DecimalFormat)m_Formatter.clone();
		String result = formatter.format(val);

		// Whole values come out with the forced .0, which is cut off: 3 gives 3.0 then 3, and -3
		// gives -3, while 2.50 gives 2.5 unchanged.
		if (result.endsWith(".0"))
			{
			result = result.substring(0, result.length() - 2);
			}

		return (result);
		}

	private Object readResolve() throws ObjectStreamException
		{
		return (INSTANCE);
		}

	@Override
	public String toString()
		{
		return ("ToSiebelNumber");
		}
	}
