/*
 * Converts JDBC date and time columns to and from the DateTime, YearMonthDay and TimeOfDay types.
 * Reads fetch a Timestamp through a GMT calendar and wrap it in a DateTime, and the date-only and
 * time-only getters derive their results from that. Writes bind through the same GMT calendar,
 * except setTime, which uses the default zone. The two getObject overloads choose a helper by the
 * column's SQL type, and setObject chooses one by the value's Java type. A SQL NULL reads as null,
 * and a null value binds as NULL.
 */
package com.oracle.determinations.util.sql;

import com.oracle.determinations.util.datetime.DateTime;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * General SQL utility methods
 */
public final class SQLUtil
{
	private SQLUtil () {}
		
	/**
	 * Shared GMT zone handed to the driver on timestamp reads and writes, so stored values are
	 * read and written as GMT rather than in the JVM's default zone.
	 */
	private static TimeZone gmtTZ = TimeZone.getTimeZone ("GMT");
	
	//
	// Fetch
	//

	public static YearMonthDay getDate (
		ResultSet	rs,
		int		columnIndex
	)
		throws SQLException
	{
		// The column is read as a full timestamp and then cut to its date, so a NULL column gives
		// null rather than an exception.
		DateTime d = getDateTime (rs, columnIndex);
		
		return (d == null) ? null : d.getDate ();
	}
	
	public static YearMonthDay getDate (
		ResultSet	rs,
		String		columnName
	)
		throws SQLException
	{
		DateTime d = getDateTime (rs, columnName);
		
		return (d == null) ? null : d.getDate ();
	}
	
	public static DateTime getDateTime (
		ResultSet	rs,
		int		columnIndex
	)
		throws SQLException
	{
		// The calendar argument tells the driver to read the stored value as GMT.
		Timestamp ts = rs.getTimestamp (columnIndex, Calendar.getInstance (gmtTZ));
		
		return (ts == null) ? null : new DateTime (ts, gmtTZ);
	}

	public static DateTime getDateTime (
		ResultSet	rs,
		String		columnName
	)
		throws SQLException
	{
		Timestamp ts = rs.getTimestamp (columnName, Calendar.getInstance (gmtTZ));
		
		return (ts == null) ? null : new DateTime (ts, gmtTZ);
	}
	
	public static TimeOfDay getTime (
		ResultSet	rs,
		String		columnName
	)
		throws SQLException
	{
		DateTime d = getDateTime (rs, columnName);
		return (d == null) ? null: d.getTime ();
	}

	public static TimeOfDay getTime (
		ResultSet	rs,
		int		columnIndex
	)
		throws SQLException
	{
		DateTime d = getDateTime (rs, columnIndex);
		return (d == null) ? null: d.getTime ();
	}
	
	public static Object getObject (
		ResultSet	rs,
		String		columnName
	)
		throws SQLException
	{
		ResultSetMetaData md = rs.getMetaData ();
		
		// linear search for the column name.
		for (int columnIndex = 1; columnIndex <= md.getColumnCount(); columnIndex++ ) 
		{
			// Names match case-insensitively and the first matching column wins; a null columnName
			// throws NullPointerException here.
			if (columnName.equalsIgnoreCase (md.getColumnName (columnIndex))) return getObject (rs, columnIndex);
		}
		
		// An unknown name fails rather than returning null, so a null result always means a NULL
		// value.
		throw new SQLException ("Column name '" + columnName + "' not found in result set.");
	}
	
	public static Object getObject (
		ResultSet	rs,
		int		columnIndex
	) 
		throws SQLException 
	{
		// For example, a TIME column comes back as a TimeOfDay. Types other than DATE, TIME and
		// TIMESTAMP use the driver's own object mapping.
		switch (rs.getMetaData ().getColumnType (columnIndex)) {
		case Types.DATE:
			return getDate (rs, columnIndex);
		case Types.TIME:
			return getTime (rs, columnIndex);
		case Types.TIMESTAMP:
			return getDateTime (rs, columnIndex);
		default:
			return rs.getObject (columnIndex);
		}
	}

	//
	// Set
	//
	
	public static void setDate (
		PreparedStatement ps,
		int columnIndex,
		YearMonthDay d
	) 
		throws SQLException 
	{
		if (d == null) {
			ps.setDate(columnIndex, null);
		} else {
			Calendar cal = d.getGMTCalendar ();

			// Dates are bound as timestamps taken from the value's GMT calendar, matching how
			// getDate reads them back.
			ps.setTimestamp (columnIndex, new Timestamp (cal.getTimeInMillis ()), cal);
		}
	}
 
	public static void setDateTime (
		PreparedStatement ps,
		int columnIndex,
		DateTime d
	) 
		throws SQLException 
	{
		if (d == null){
			ps.setTimestamp(columnIndex, null);
		} else {
			Calendar cal = d.toCalendar (gmtTZ);

			ps.setTimestamp (columnIndex, new Timestamp (cal.getTimeInMillis ()), cal);
		}
	}

	public static void setTime (
		PreparedStatement ps,
		int columnIndex,
		TimeOfDay d
	) 
		throws SQLException
	{
		if (d == null) {
			ps.setTime (columnIndex, null);
		} else {
			// Clearing the calendar leaves its date fields at the epoch. For example, 13:05:00.000
			// becomes 13:05 on 1970-01-01 in the default zone before it is converted to millis.
			Calendar cal = Calendar.getInstance();
			cal.clear ();
			cal.set (Calendar.HOUR_OF_DAY,	d.getHour ());
			cal.set (Calendar.MINUTE,	d.getMinute ());
			cal.set (Calendar.SECOND,	d.getSecond ());
			cal.set (Calendar.MILLISECOND,	d.getMillisecond ());
			
			ps.setTime (columnIndex, new Time (cal.getTimeInMillis ()));
		}
	}

	public static void setObject (
		PreparedStatement ps,
		int columnIndex,
		Object o
	) 
		throws SQLException 
	{
		// The checks run in order and the first matching type wins. Anything else, including null,
		// goes unchanged to the driver's setObject.
		if (o instanceof YearMonthDay) {
			setDate (ps, columnIndex, (YearMonthDay)o);
		} else if (o instanceof TimeOfDay) {
			setTime (ps, columnIndex, (TimeOfDay)o);
		} else if (o instanceof DateTime) {
			setDateTime (ps, columnIndex, (DateTime)o);
		} else {
			ps.setObject (columnIndex, o);
		}
	}
}
