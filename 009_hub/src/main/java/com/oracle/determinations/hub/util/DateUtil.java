/*
 * Static date helpers: a cutoff thirty days back, a friendly description of a date relative to
 * today in a given time zone and locale, and conversion of a date to and from a truncated number
 * or string keyed by a Calendar field constant. Both pattern maps have the same seven keys, so
 * each truncation method accepts the same fields and throws IllegalArgumentException for any
 * other. truncate chains formatAsTruncatedLong and parseFromTruncatedLong, dropping every unit
 * finer than the chosen field.
 */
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

public final class DateUtil
{
  private DateUtil() {}
  

  /**
   * The number of milliseconds in one day.
   */
  private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
  
  /**
   * Patterns hold digits only so the formatted text parses as a long: MINUTE gives twelve digits,
   * and MILLISECOND gives seventeen, still within a long's nineteen-digit range.
   */
  private static final Map<Integer, String> TRUNCATED_LONG_FORMATS = new HashMap<>();
  static {
    TRUNCATED_LONG_FORMATS.put(Calendar.YEAR, "yyyy");
    TRUNCATED_LONG_FORMATS.put(Calendar.MONTH, "yyyyMM");
    TRUNCATED_LONG_FORMATS.put(Calendar.DAY_OF_MONTH, "yyyyMMdd");
    TRUNCATED_LONG_FORMATS.put(Calendar.HOUR_OF_DAY, "yyyyMMddHH");
    TRUNCATED_LONG_FORMATS.put(Calendar.MINUTE, "yyyyMMddHHmm");
    TRUNCATED_LONG_FORMATS.put(Calendar.SECOND, "yyyyMMddHHmmss");
    TRUNCATED_LONG_FORMATS.put(Calendar.MILLISECOND, "yyyyMMddHHmmssSSS");
  }
  
  /**
   * Readable counterparts of the long patterns; HOUR_OF_DAY writes a literal ":00" in place of the
   * minutes.
   */
  private static final Map<Integer, String> TRUNCATED_DATE_FORMATS = new HashMap<>();
  static {
    TRUNCATED_DATE_FORMATS.put(Calendar.YEAR, "yyyy");
    TRUNCATED_DATE_FORMATS.put(Calendar.MONTH, "yyyy-MM");
    TRUNCATED_DATE_FORMATS.put(Calendar.DAY_OF_MONTH, "yyyy-MM-dd");
    TRUNCATED_DATE_FORMATS.put(Calendar.HOUR_OF_DAY, "yyyy-MM-dd HH:00");
    TRUNCATED_DATE_FORMATS.put(Calendar.MINUTE, "yyyy-MM-dd HH:mm");
    TRUNCATED_DATE_FORMATS.put(Calendar.SECOND, "yyyy-MM-dd HH:mm:ss");
    TRUNCATED_DATE_FORMATS.put(Calendar.MILLISECOND, "yyyy-MM-dd HH:mm:ss.SSS");
  }
  
  public static Date getThirtyDaysAgo() {   
    // MILLIS_PER_DAY is a long, so 30 times it (2,592,000,000) is computed as a long and does not
    // overflow int. The span is a fixed number of milliseconds, not thirty calendar days.
    return new Date(new Date().getTime() - 30 * MILLIS_PER_DAY);
  }
    
  /**
   * @param theDateTime
   * @return a friendly description of the date relative to today, such as
   *         "Today", "Yesterday", a number of days or weeks ago, or the date itself
   */
  public static LocalizableMessage formatFriendlyDate(Date theDateTime, 
                                                      TimeZone tz, 
                                                      Locale locale)
  {
    if (tz == null) {
      tz = TimeZone.getDefault();
    }
    
    if (locale == null) {
      throw new IllegalArgumentException("locale can't be null");
    }

    // Both instants become calendar days in tz, so the delta counts day boundaries rather than
    // 24-hour spans.
    YearMonthDay now = YearMonthDay.fromDate(new Date(), tz);
    YearMonthDay other = YearMonthDay.fromDate(theDateTime, tz);
    
    DateFormat dateFmt = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
    dateFmt.setTimeZone(tz);
    String dateStr = dateFmt.format(theDateTime);
    
    DateFormat timeFmt = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
    timeFmt.setTimeZone(tz);
    String timeStr = timeFmt.format(theDateTime);
    
    int daysAgo = now.dayDelta(other);
    // A negative delta shows just the medium date.
    if (daysAgo < 0) {
      return new LocalizableMessage("{0}", new Object[] { dateStr });
    } 
    if (daysAgo == 0) {
      return new LocalizableMessage("Today, {0}", new Object[] { timeStr });
    }
    if (daysAgo == 1) {
      return new LocalizableMessage("Yesterday, {0}", new Object[] { timeStr });
    }
    // The week count is integer division: 20 days gives 20 / 7 = 2 weeks. Deltas of 14 to 55 days
    // show weeks; 56 or more show the date.
    if (daysAgo < 14) {
      return new LocalizableMessage("{0} days ago", new Object[] { daysAgo });
    }
    if (daysAgo < 8 * 7) {
      return new LocalizableMessage("{0} weeks ago", new Object[] { daysAgo / 7 });
    }
    return new LocalizableMessage("{0}", new Object[] { dateStr });
  }
  
  /**
   * Return a value suitable for use at a unique identifier based
   * on the maximumCalendarField passed.
   */
  public static long formatAsTruncatedLong(Date target, 
                                               int maximumCalendarField) 
  {
    String format = TRUNCATED_LONG_FORMATS.get(maximumCalendarField);
    if (format == null) {
      throw new IllegalArgumentException("Illegal calendar field: " + maximumCalendarField); 
    }
    // This formatter keeps the JVM default time zone, unlike formatFriendlyDate, which uses the tz
    // it is given.
    SimpleDateFormat df = new SimpleDateFormat(format);
    return Long.valueOf(df.format(target));
  }
  
  public static String formatAsTruncatedString(Date target, int maximumCalendarField)
  {
    String format = TRUNCATED_DATE_FORMATS.get(maximumCalendarField);
    if (format == null) {
      throw new IllegalArgumentException("Illegal calendar field: " + maximumCalendarField); 
    }
    SimpleDateFormat df = new SimpleDateFormat(format);
    return df.format(target);
  }
  
  public static Date parseFromTruncatedLong(long target,
                                            int maximumCalendarField) throws ParseException
  {
    String format = TRUNCATED_LONG_FORMATS.get(maximumCalendarField);
    if (format == null) {
      throw new IllegalArgumentException("Illegal calendar field: " + maximumCalendarField); 
    }
    SimpleDateFormat df = new SimpleDateFormat(format);
    // This uses the same pattern and default zone as formatAsTruncatedLong, so a value it produced
    // for the same field parses back to the truncated instant.
    return df.parse(String.valueOf(target));
  }
  
  public static Date truncate(Date target, int maximumCalendarField)
    throws ParseException 
  {
    try {
      // Truncating to HOUR_OF_DAY formats to yyyyMMddHH and parses that back, leaving minutes,
      // seconds and milliseconds at zero.
      long longValue = formatAsTruncatedLong(target, maximumCalendarField);
      return parseFromTruncatedLong(longValue, maximumCalendarField);
    } catch (Exception ex) {
      throw ex;
    } 
  }
}
