/*
 * Parses a Siebel date-time string of the form month/day/year hour:minute:second into a
 * java.util.Date in the default time zone.
 */
package com.oracle.determinations.siebel.io.data.conversion;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.siebel.io.exception.OPADateFormatException;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

public final class ToOPADateTime implements ToOPA, Serializable
	{
	public static final ToOPADateTime INSTANCE = new ToOPADateTime();
	private static final long serialVersionUID = -4210219328775426942L;
	private ToOPADateTime() { }

	public byte getValueType() { return AttributeType.DATETIME; }
	public boolean convertsTo(final byte haleyType) { return (haleyType == AttributeType.DATETIME); }

	public Object toOPAFormat(final String val)
		{
		try	{
			// A space must separate date and time; without one indexOf gives -1, substring throws,
			// and the catch below reports a format error.
			int spaceIndex = val.indexOf(' ');
			String dateComp = val.substring(0, spaceIndex);
			String timeComp = val.substring(spaceIndex + 1);

			StringTokenizer dateTok = new StringTokenizer(dateComp, "/");

			String mon = dateTok.nextToken();
			String day = dateTok.nextToken();
			String year = dateTok.nextToken();

			int iYear = Integer.parseInt(year);
			int iMon = Integer.parseInt(mon) - 1;
			int iDay = Integer.parseInt(day);

			StringTokenizer timeTok = new StringTokenizer(timeComp, ":");

			// All three time fields are required and hours are read on a 24-hour clock, so
			// 03/15/2021 14:05:09 gives 2:05:09 PM, while 14:05 alone fails on the missing seconds
			// token.
			String hour = timeTok.nextToken();
			String min = timeTok.nextToken();
			String sec = timeTok.nextToken();

			int iHour = Integer.parseInt(hour);
			int iMin = Integer.parseInt(min);
			int iSec = Integer.parseInt(sec);

			// GregorianCalendar is lenient by default, so out-of-range parts such as minute 75
			// roll into the next hour rather than failing.
			Calendar cal = new GregorianCalendar(iYear, iMon, iDay, iHour, iMin, iSec);
			return (cal.getTime());
			}
		catch (final Exception ex)
			{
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
		return ("ToOPADateTime");
		}
	}
