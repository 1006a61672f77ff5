/*
 * Formats engine date values, held either as YearMonthDay or as java.util.Date, as strings:
 * month/day/year for Siebel and year-month-day for an engine session. Both formats resolve the
 * value through toDate and read its fields from a GregorianCalendar in the default time zone.
 */
package com.oracle.determinations.siebel.io.data.conversion;

import com.oracle.determinations.siebel.io.metamodel.RepositoryDataType;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class ToSiebelDate implements ToSiebel, Serializable
	{
	public static final ToSiebelDate INSTANCE = new ToSiebelDate();
	private static final long serialVersionUID = -9046072790553548815L;
	private ToSiebelDate() { }

	public boolean convertsTo(final RepositoryDataType type)
		{
		return (type == RepositoryDataType.DATE);
		}

	/**
	 * Example: the 5th of March 2021 gives 2021-03-05, since the four- and two-digit patterns pad
	 * with leading zeros; null yields an empty string.
	 */
	public String toOPASessionFormat(final Object val)
		{
		if (val == null)
			return ("");

		final Calendar cal = new GregorianCalendar();
		cal.setTime(toDate(val));

		final int year = cal.get(Calendar.YEAR);
		// Calendar months count from zero, hence the plus one.
		final int mon = cal.get(Calendar.MONTH) + 1;
		final int day = cal.get(Calendar.DATE);

		return (MessageFormat.format("{0,number,0000}-{1,number,00}-{2,number,00}", Integer.valueOf(year), Integer.valueOf(mon), Integer.valueOf(day)));
		}

	/**
	 * Writes month/day/year, the order ToOPADate parses. A value that is neither a Date nor a YearMonthDay throws ClassCastException.
	 */
	public String toSiebelFormat(final Object val)
		{
		if (val == null)
			return ("");

		final Calendar cal = new GregorianCalendar();
		cal.setTime(toDate(val));

		final int year = cal.get(Calendar.YEAR);
		final int mon = cal.get(Calendar.MONTH) + 1;
		final int day = cal.get(Calendar.DATE);

		// Example: the 5th of March 2021 gives 03/05/2021, which ToOPADate parses back to the same
		// day.
		return (MessageFormat.format("{0,number,00}/{1,number,00}/{2,number,0000}", Integer.valueOf(mon), Integer.valueOf(day), Integer.valueOf(year)));
		}

	/**
	 * The engine holds dates as YearMonthDay; that day is taken at local midnight, the form read
	 * back above.
	 */
	private static Date toDate(final Object val)
		{
		return (val instanceof YearMonthDay) ? ((YearMonthDay)val).toLocalDate() : (Date)val;
		}

	private Object readResolve() throws ObjectStreamException
		{
		return (INSTANCE);
		}

	@Override
	public String toString()
		{
		return ("ToSiebelDate");
		}
	}
