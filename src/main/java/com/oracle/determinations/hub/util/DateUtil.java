package com.oracle.determinations.hub.util;

import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The {@code DateUtil} class contains a set of static utility methods to manipulate {@link Date} values.
 */
public final class DateUtil {

	/**
	 * This is 86,400,000 ms. Thirty days is 2,592,000,000 ms, which is beyond int range, so the
	 * arithmetic must stay in long.
	 */
	private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
	
	/**
	 * Keys are Calendar field constants. Calendar.DATE equals DAY_OF_MONTH, so both lookups work.
	 * The MILLISECOND pattern gives 17 digits, well under the 19 digits of Long.MAX_VALUE. Fields
	 * run from most to least significant, so the numbers sort like the timestamps.
	 */
	private static final Map<Integer, String> TRUNCATED_LONG_FORMATS = 
			new HashMap<>();
	static {
		TRUNCATED_LONG_FORMATS.put(Calendar.YEAR, "yyyy");
		TRUNCATED_LONG_FORMATS.put(Calendar.MONTH, "yyyyMM");
		TRUNCATED_LONG_FORMATS.put(Calendar.DAY_OF_MONTH, "yyyyMMdd");
		TRUNCATED_LONG_FORMATS.put(Calendar.HOUR_OF_DAY, "yyyyMMddHH");
		TRUNCATED_LONG_FORMATS.put(Calendar.MINUTE, "yyyyMMddHHmm");
		TRUNCATED_LONG_FORMATS.put(Calendar.SECOND, "yyyyMMddHHmmss");
		TRUNCATED_LONG_FORMATS.put(Calendar.MILLISECOND, "yyyyMMddHHmmssSSS");
	}
	
	private static final Map<Integer, String> TRUNCATED_DATE_FORMATS =
	        new HashMap<>();
	static {
        TRUNCATED_DATE_FORMATS.put(Calendar.YEAR, "yyyy");
        TRUNCATED_DATE_FORMATS.put(Calendar.MONTH, "yyyy-MM");
        TRUNCATED_DATE_FORMATS.put(Calendar.DAY_OF_MONTH, "yyyy-MM-dd");
        TRUNCATED_DATE_FORMATS.put(Calendar.HOUR_OF_DAY, "yyyy-MM-dd HH:00");
        TRUNCATED_DATE_FORMATS.put(Calendar.MINUTE, "yyyy-MM-dd HH:mm");
        TRUNCATED_DATE_FORMATS.put(Calendar.SECOND, "yyyy-MM-dd HH:mm:ss");
        TRUNCATED_DATE_FORMATS.put(Calendar.MILLISECOND, "yyyy-MM-dd HH:mm:ss.SSS");
    }
	
    private DateUtil() {
        
    }


	/**
	 * Return a {@code Date} 30 days ago from now.
	 * 
	 * @return {@code Date} representing 30 days ago.  Never {@code null}.
	 */
	public static Date getThirtyDaysAgo() {
		// This is exactly 30 × 24 hours, not 30 calendar days, so a daylight-saving change shifts
		// the wall-clock hour.
		return new Date(new Date().getTime() - (long)30 * MILLIS_PER_DAY);
	}
	
	/**
	 * Return a formatted string representing the date passed in
	 * @param theDateTime the {@code Date} to be formatted
	 * @param tz the timezone to use when formatting the date
	 * @param locale the locale to use when formatting the date
	 * @return a localizable message representing the date in medium format
	 */
	public static LocalizableMessage formatMediumDateTime(final Date theDateTime, 
	        TimeZone tz, final Locale locale) {
		
		// A null zone falls back to the JVM default; a null locale is rejected.
		if (tz == null) {
			tz = TimeZone.getDefault();
		}
		
		if (locale == null) {
			throw new IllegalArgumentException("locale can't be null");
		}
		
		// The date uses MEDIUM style and the time SHORT style, joined by a space in the message
		// pattern.
		final DateFormat dateFmt = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
		dateFmt.setTimeZone(tz);
		final String dateStr = dateFmt.format(theDateTime);
		final DateFormat timeFmt = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
		timeFmt.setTimeZone(tz);
		final String timeStr = timeFmt.format(theDateTime);	
			
		return new LocalizableMessage("{0} {1}", dateStr, timeStr);
	}
	
	/**
	 * Return a formatted string representing the {@code date} passed in
	 * @param theDateTime the {@code Date} to be formatted
	 * @param tz the timezone to use when formatting the date
	 * @param locale the locale to use when formatting the date
	 * @return a localizable message representing the date in friendly format
	 */
	public static LocalizableMessage formatFriendlyDate(final Date theDateTime, 
	        TimeZone tz, final Locale locale) {

		if (tz == null) {
			tz = TimeZone.getDefault();
		}

		if (locale == null) {
			throw new IllegalArgumentException("locale can't be null");
		}
		// Both dates are converted in the same zone, so the delta counts calendar days there, not
		// 24-hour periods.
		final YearMonthDay now = YearMonthDay.fromDate(new Date(), tz);		
		final YearMonthDay other = YearMonthDay.fromDate(theDateTime, tz);
		final DateFormat dateFmt = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
		dateFmt.setTimeZone(tz);
		final String dateStr = dateFmt.format(theDateTime);
		final DateFormat timeFmt = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
		timeFmt.setTimeZone(tz);
		final String timeStr = timeFmt.format(theDateTime);

		// A negative delta falls back to the plain date. Deltas of 14 to 55 days give 2 to 7 weeks
		// by integer division, so 20 days shows "2 weeks ago". From 56 days on, the plain date is
		// shown.
		final int daysAgo = now.dayDelta(other);
		if (daysAgo < 0) {
			return new LocalizableMessage("{0}", dateStr);
		} else if (daysAgo == 0) {
			// Today
			return new LocalizableMessage("Today, {0}", timeStr);
		} else if (daysAgo == 1) {
			// Yesterday
			return new LocalizableMessage("Yesterday, {0}", timeStr);
		} else if (daysAgo < 14) {
			//@N days ago
            return new LocalizableMessage("{0} days ago", daysAgo);
		} else if (daysAgo < 56) {
			//@N weeks ago
            return new LocalizableMessage("{0} weeks ago", daysAgo / 7);
		}
		return new LocalizableMessage("{0}", dateStr);
	}
	
	/**
	 * Format a timestamp as a truncated long value. For example, if the timestamp is
	 * "2012-02-01 15:18:04.903" and <code>maximumCalendarField</code> is 
	 * <code>Calendar.MINUTE</code>. The return value is "201202011518"
	 * 
	 * The returned value can be safely converted to the input timestamp formated value by 
	 * calling {@link #parseFromTruncatedLong(long, int)}. Note that the time information
	 * below <code>maximumCalendarField</code> is lost after truncation.
	 * 
	 * @param target the <code>Date</code> value to be truncated.
	 * @param maximumCalendarField the <code>Calendar.MAXIMUM_FIELD_NUMBER</code> used to
	 * 			truncate the <code>Date</code> value. Only the following fields are supported:
	 * 			<ol>
	 * 				<li><code>Calendar.YEAR</code></li>
	 * 				<li><code>Calendar.MONTH</code></li>
	 * 				<li><code>Calendar.DATE</code></li>
	 * 				<li><code>Calendar.HOUR_OF_DAY</code></li>
	 * 				<li><code>Calendar.MINUTE</code></li>
	 * 				<li><code>Calendar.SECOND</code></li>
	 * 				<li><code>Calendar.MILLISECOND</code></li>
	 * 			</ol>
	 *
	 * @return a truncated long value
	 * @see #formatAsTruncatedString(Date, int)
	 */
	public static long formatAsTruncatedLong(final Date target, final int maximumCalendarField) {
	    
	    String format = TRUNCATED_LONG_FORMATS.get(maximumCalendarField);
	    if(format == null) {
	        throw new IllegalArgumentException("Illegal calendar field: " + maximumCalendarField);
	    }
	    
	    // A new instance is made per call because SimpleDateFormat is not thread-safe. It uses the
	    // JVM default zone, so formatting and parsing must run under the same default zone to
	    // round-trip.
	    SimpleDateFormat df = new SimpleDateFormat(format);
	    return Long.valueOf(df.format(target));
	}


	
	/**
	 * Format a timestamp as truncated string formated date.
	 * ":00" is appended to the return value if <code>maximumCalendarField</code> is
	 * <code>Calendar.HOUR_OF_DAY</code>.
	 * 
	 * @see #formatAsTruncatedLong(Date, int)
	 */
	public static String formatAsTruncatedString(final Date target, final int maximumCalendarField) {
	    String format = TRUNCATED_DATE_FORMATS.get(maximumCalendarField);
	    if (format == null) {
	        throw new IllegalArgumentException("Illegal calendar field: " + maximumCalendarField);
	    }
	    
	    SimpleDateFormat df = new SimpleDateFormat(format);
	    return df.format(target);
	}
	
	
	/**
	 * Reverse the operation of {@link #formatAsTruncatedLong(Date, int)}. This method returns
	 * a value that is equivalent to the value used in {@link #formatAsTruncatedLong(Date, int)}.
	 * See {@link #formatAsTruncatedLong(Date, int)} for more details.
	 * 
	 * @throws <code>IllegalArgumentException</code> if the <code>maximumCalendarField</code>
	 * 		is not supported. See {@link #formatAsTruncatedLong(Date, int)} for all supported
	 * 		fields. 
	 */
	public static Date parseFromTruncatedLong(final long target, final int maximumCalendarField) throws ParseException {
	    String format = TRUNCATED_LONG_FORMATS.get(maximumCalendarField);
	    if(format == null) {
	        throw new IllegalArgumentException("Illegal calendar field: " + maximumCalendarField);
	    }

	    SimpleDateFormat df = new SimpleDateFormat(format);
	    // Fields absent from the pattern take their minimum. For example, 2012 with YEAR parses to
	    // 1 January 2012, 00:00:00.000.
	    return df.parse(String.valueOf(target));	    
	}
	
    /**
     * Truncate the <code>Date</code> value upto some Calendar field.
     * Fields below <code>maximumCalendarField</code> are set to 0.
     * 
     * @param target the <code>Date</code> value to be truncated, cannot be <code>null</code>.
     * @param maximumCalendarField the <code>Calendar.MAXIMUM_FIELD_NUMBER</code> used to
     *          truncate the <code>Date</code> value. Only the following fields are supported:
     *          <ol>
     *              <li><code>Calendar.YEAR</code></li>
     *              <li><code>Calendar.MONTH</code></li>
     *              <li><code>Calendar.DATE</code></li>
     *              <li><code>Calendar.HOUR_OF_DAY</code></li>
     *              <li><code>Calendar.MINUTE</code></li>
     *              <li><code>Calendar.SECOND</code></li>
     *              <li><code>Calendar.MILLISECOND</code></li>
     *          </ol>
     * 
     * @return the truncated Date value.
	 * @throws ParseException if the truncated value cannot be parsed back into a date
	 * @throws IllegalArgumentException if <code>maximumCalendarField</code> is not supported
	 */
	public static Date truncate(final Date target, final int maximumCalendarField) throws ParseException {
	    try {
	        // Truncation formats to digits and parses them back, so lower fields reset. For
	        // example, HOUR_OF_DAY turns 15:18:04.903 into 15:00:00.000.
	        long longValue = formatAsTruncatedLong(target, maximumCalendarField);
	        return parseFromTruncatedLong(longValue, maximumCalendarField);
	    } catch (final Exception ex) {
	        throw ex;
	    }
	}
	
}
