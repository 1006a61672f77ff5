/*
 * Parses a Siebel month/day/year date string into a java.util.Date at midnight in the default time
 * zone, ignoring any time after the first space.
 */
package com.oracle.determinations.siebel.io.data.conversion;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.siebel.io.exception.OPADateFormatException;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

public final class ToOPADate implements ToOPA, Serializable
	{
	public static final ToOPADate INSTANCE = new ToOPADate();
	private static final long serialVersionUID = -702297738695341287L;
	private ToOPADate() { }

	public byte getValueType() { return AttributeType.DATE; }
	public boolean convertsTo(final byte haleyType) { return (haleyType == AttributeType.DATE); }

	public Object toOPAFormat(final String val)
		{
		try	{
			// trim any time data that may follow the date
			int spc = val.indexOf(' ');
			String nval = val;
			if (spc >= 0)
				nval = val.substring(0, spc);

			StringTokenizer tokenizer = new StringTokenizer(nval, "/");

			// Tokens are month, day and year in that order; StringTokenizer skips empty tokens, so
			// 03//15/2021 still reads as March 15, and tokens past the third are ignored.
			String mon = tokenizer.nextToken();
			String day = tokenizer.nextToken();
			String year = tokenizer.nextToken();

			int iYear = Integer.parseInt(year);
			// Calendar months count from zero, so 03/15/2021 gives month 2, which
			// GregorianCalendar takes as March.
			int iMon = Integer.parseInt(mon) - 1;
			int iDay = Integer.parseInt(day);

			Calendar cal = new GregorianCalendar(iYear, iMon, iDay);
			return (cal.getTime());
			}
		catch (final Exception ex)
			{
			// Null input, a missing token or a non-numeric part all end up here as
			// OPADateFormatException.
			throw (new OPADateFormatException(null, ex));
			}
		}

	private Object readResolve() throws ObjectStreamException
		{
		return (INSTANCE);
		}

	@Override
	public String toString()
		{
		return ("ToOPADate");
		}
	}
