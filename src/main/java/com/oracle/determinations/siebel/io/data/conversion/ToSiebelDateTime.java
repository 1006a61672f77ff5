/*
 * Converts a Date into the two text forms sent to Siebel. Both forms are built from the same six
 * calendar fields read in the default time zone: an ISO-like session form and a month/day/year
 * Siebel form. One shared instance serves all callers, and deserialization hands back that same
 * instance.
 */
package com.oracle.determinations.siebel.io.data.conversion;

import com.oracle.determinations.siebel.io.metamodel.RepositoryDataType;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Formats an engine date-time (a Date) for Siebel, in the default time zone that ToOPADateTime
 * reads it back in.
 */
public final class ToSiebelDateTime implements ToSiebel, Serializable
	{
	public static final ToSiebelDateTime INSTANCE = new ToSiebelDateTime();
	private static final long serialVersionUID = 3318815213512437071L;
	private ToSiebelDateTime() { }

	public boolean convertsTo(final RepositoryDataType type)
		{
		// Local and UTC date-time repository types are both accepted, and a value is formatted the
		// same way for either.
		return (type == RepositoryDataType.DATETIME || type == RepositoryDataType.UTCDATETIME);
		}

	/**
	 * Writes year-month-dayThour:minute:second, the session form beside ToSiebelDate's
	 * year-month-day. Null gives an empty string.
	 */
	public String toOPASessionFormat(final Object val)
		{
		if (val == null)
			return ("");
		// A fresh GregorianCalendar per call takes the JVM default time zone, so the same Date
		// prints differently under another default zone.
		final Calendar cal = new GregorianCalendar();
		cal.setTime((Date)val);
		// The pattern "0000" pads to four digits and "00" to two, with no grouping. For example, 5
		// March 2021 09:07:03 gives "2021-03-05T09:07:03".
		return (MessageFormat.format("{0,number,0000}-{1,number,00}-{2,number,00}T{3,number,00}:{4,number,00}:{5,number,00}",
			fields(cal)));
		}

	/**
	 * Writes month/day/year hour:minute:second, the form ToOPADateTime parses.
	 */
	public String toSiebelFormat(final Object val)
		{
		if (val == null)
			return ("");
		final Calendar cal = new GregorianCalendar();
		cal.setTime((Date)val);
		final Object[] f = fields(cal);
		// The indices reorder the fields to month, day, year, so the same moment gives "03/05/2021
		// 09:07:03".
		return (MessageFormat.format("{1,number,00}/{2,number,00}/{0,number,0000} {3,number,00}:{4,number,00}:{5,number,00}", f));
		}

	private static Object[] fields(final Calendar cal)
		{
		// Calendar.MONTH counts from zero, hence the +1. HOUR_OF_DAY runs 0 to 23, so output is
		// 24-hour, and milliseconds are dropped.
		return new Object[] { Integer.valueOf(cal.get(Calendar.YEAR)), Integer.valueOf(cal.get(Calendar.MONTH) + 1),
			Integer.valueOf(cal.get(Calendar.DATE)), Integer.valueOf(cal.get(Calendar.HOUR_OF_DAY)),
			Integer.valueOf(cal.get(Calendar.MINUTE)), Integer.valueOf(cal.get(Calendar.SECOND)) };
		}

	/**
	 * Returning the singleton keeps a deserialized copy from becoming a second instance.
	 */
	private Object readResolve() throws ObjectStreamException
		{
		return (INSTANCE);
		}

	@Override
	public String toString()
		{
		return ("ToSiebelDateTime");
		}
	}
