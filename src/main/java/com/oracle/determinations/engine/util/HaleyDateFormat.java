/*
 * Converts between text and java.util.Date using GMT calendar fields: dates are "yyyy-MM-dd",
 * times "hh:mm:ss" (optionally without seconds on output), and the date and time are joined by a
 * space or 'T'. Parsing splits the trimmed text at the first space or 'T', then splits the date on
 * hyphens and the time on colons, and builds the Date through a non-lenient GregorianCalendar.
 * Formatting reads year, month, day and time fields from a GMT calendar and zero-pads each through
 * zeroPad. The "Local" methods delegate to the GMT ones unchanged.
 */
package com.oracle.determinations.engine.util;

import com.oracle.determinations.util.datetime.TimeOfDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

// Parses and formats dates as "yyyy-MM-dd" and date/times as
// "yyyy-MM-dd hh:mm:ss" (or with a 'T' separator).
//
public final class HaleyDateFormat
{
  private HaleyDateFormat()
  {
  }

  /**
   * Accepts an optional time part after the separator, whereas parseDate ignores any such part and
   * returns midnight GMT.
   */
  public static Date parse(String representation)
    throws IllegalArgumentException
  {
    return parse(representation, true);
  }

  public static Date parseDate(String representation)
    throws IllegalArgumentException
  {
    return parse(representation, false);
  }

  private static Date parse(String representation, boolean parseOptionalTime)
    throws IllegalArgumentException
  {

    // Trimming first keeps a leading space from being taken as the separator, which would leave an
    // empty date token and fail the three-token check.
    String[] longTokens = splitDateTimeTokens(representation.trim());

    // A non-numeric field makes Integer.parseInt throw NumberFormatException, which is a subclass
    // of IllegalArgumentException and so matches the declared exception.
    String[] dateTokens = splitDMYTokens(longTokens[0]);

    if (dateTokens.length == 3)
    {
      int year = Integer.parseInt(dateTokens[0]);
      int month = Integer.parseInt(dateTokens[1]);
      int day = Integer.parseInt(dateTokens[2]);

      // When the time is not wanted, the text after the separator is dropped without any
      // validation.
      if (parseOptionalTime && (longTokens.length > 1))
      {

        TimeOfDay timeOfDay = parseTime(longTokens[1]);

        return getDateTime(year, month, day, timeOfDay.getHour(), timeOfDay.getMinute(), timeOfDay.getSecond());
      }
      else
      {

        return getDate(year, month, day);
      }
    }
    else
      throw new IllegalArgumentException("Date value must contain three tokens separated by hyphens");
  }

  private static String[] splitDateTimeTokens(String dateTime)
  {
    int sepIndex = -1;
    int len = dateTime.length();

    for (int i = 0; i < len; i++)
    {
      char c = dateTime.charAt(i);

      // Only the first separator counts; everything after it, including any further spaces,
      // becomes the time text handed to parseTime.
      if (c == ' ' || c == 'T')
      {
        sepIndex = i;

        break;
      }
    }

    if (sepIndex < 0)
    {
      return new String[] {dateTime};
    }

    return new String[] {dateTime.substring(0, sepIndex), dateTime.substring(sepIndex + 1)};
  }

  private static String[] splitDMYTokens(String date)
  {

    // StringTokenizer skips empty tokens, so doubled hyphens act as one and a leading hyphen is
    // dropped; a negative year therefore cannot be parsed.
    StringTokenizer tokenizer = new StringTokenizer(date, "-");
    List tokens = new ArrayList();

    while (tokenizer.hasMoreTokens())
    {
      tokens.add(tokenizer.nextToken());
    }

    String[] result = new String[tokens.size()];

    tokens.toArray(result);

    return result;
  }

  private static String[] splitHMSTokens(String time)
  {

    StringTokenizer tokenizer = new StringTokenizer(time, ":");
    List tokens = new ArrayList();

    while (tokenizer.hasMoreTokens())
    {
      tokens.add(tokenizer.nextToken());
    }

    String[] result = new String[tokens.size()];

    tokens.toArray(result);

    return result;
  }

  public static TimeOfDay parseTime(String text)
    throws IllegalArgumentException
  {
    String[] timeOfDayTokens = splitHMSTokens(text);

    // Only a minimum is enforced: "10:30:00:99" has four tokens, and the fourth is ignored, giving
    // 10:30:00.
    if (timeOfDayTokens.length < 3)
    {
      throw new IllegalArgumentException("Expect time format hh:mm:ss");
    }

    int hour = Integer.parseInt(timeOfDayTokens[0]);
    int minute = Integer.parseInt(timeOfDayTokens[1]);
    int second = Integer.parseInt(timeOfDayTokens[2]);

    if (hour < 0 || hour > 23)
    {
      throw new IllegalArgumentException("text has incorrect hour (0-23)");
    }
    if (minute < 0 || minute > 59)
    {
      throw new IllegalArgumentException("text has incorrect minute (0-59)");
    }
    if (second < 0 || second > 59)
    {
      throw new IllegalArgumentException("text has incorrect second (0-59)");
    }

    return new TimeOfDay(hour, minute, second);
  }

  public static String format(Date representation)
  {
    // Fields are read in GMT, so a Date built by getDate with its default zone formats back to the
    // same day.
    GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

    gc.setTime(representation);
    return formatDate(gc);
  }

  private static String zeroPad(int value, int precision)
  {

    StringBuffer buffer = new StringBuffer();

    // The sign is written before the padding, and precision counts digits only: value -5 with
    // precision 4 gives "-0005", while 12345 with precision 4 stays "12345".
    int absValue = Math.abs(value);

    if (value < 0)
    {
      buffer.append('-');
    }

    String textValue = Integer.toString(absValue);

    if (precision > 0)
    {
      while (textValue.length() < precision)
      {
        buffer.append('0');
        precision--;
      }
    }

    buffer.append(textValue);

    return buffer.toString();
  }

  public static String formatDate(int year, int month, int day)
  {
    return zeroPad(year, 4) + '-' + zeroPad(month, 2) + '-' + zeroPad(day, 2);
  }

  private static String formatDate(Calendar gc)
  {

    int year = gc.get(Calendar.YEAR);
    // Calendar.MONTH is zero-based, so one is added here, mirroring the subtraction in getDate and
    // getDateTime.
    int month = gc.get(Calendar.MONTH) + 1;
    int day = gc.get(Calendar.DAY_OF_MONTH);

    return formatDate(year, month, day);
  }

  public static String formatDateTime(Date representation)
  {
    GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

    gc.setTime(representation);
    // Always shows seconds; milliseconds are never shown by any of the formatters.
    return new StringBuffer().append(formatDate(gc)).append(' ').append(formatTime(gc, true)).toString();
  }

  public static String formatDateTime(Date representation, boolean showSeconds)
  {
    GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

    gc.setTime(representation);
    return new StringBuffer().append(formatDate(gc)).append(' ').append(formatTime(gc, showSeconds)).toString();
  }

  public static String formatDateTimeISO(Date representation)
  {
    GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

    gc.setTime(representation);
    return new StringBuffer().append(formatDate(gc)).append('T').append(formatTime(gc, true)).toString();
  }

  public static String formatDateTime(int year, int month, int day, int hour, int minute, int second)
  {
    return new StringBuffer().append(formatDate(year, month, day)).append(' ').append(formatTime(hour, minute, second))
                             .toString();
  }

  public static String formatDateTimeISO(int year, int month, int day, int hour, int minute, int second)
  {
    return new StringBuffer().append(formatDate(year, month, day)).append('T').append(formatTime(hour, minute, second))
                             .toString();
  }

  /**
   * The date string is inserted verbatim, without being parsed or checked.
   */
  public static String formatDateTime(String date, int hour, int minute, int second)
  {
    return new StringBuffer().append(date).append(' ').append(formatTime(hour, minute, second)).toString();
  }

  public static String formatDateTimeISO(String date, int hour, int minute, int second)
  {
    return new StringBuffer().append(date).append('T').append(formatTime(hour, minute, second)).toString();
  }

  public static String formatDateTime(int year, int month, int day, String time)
  {
    return new StringBuffer().append(formatDate(year, month, day)).append(' ').append(time).toString();
  }

  public static String formatDateTimeISO(int year, int month, int day, String time)
  {
    return new StringBuffer().append(formatDate(year, month, day)).append('T').append(time).toString();
  }

  public static String formatTime(TimeOfDay timeOfDay)
  {
    return formatTime(timeOfDay.getHour(), timeOfDay.getMinute(), timeOfDay.getSecond());
  }

  public static String formatTime(TimeOfDay timeOfDay, boolean showSeconds)
  {
    return formatTime(timeOfDay.getHour(), timeOfDay.getMinute(), timeOfDay.getSecond(), showSeconds);
  }

  public static String formatTime(int hour, int minute, int second)
  {
    return formatTime(hour, minute, second, true);
  }

  public static String formatTime(int hour, int minute, int second, boolean showSeconds)
  {

    // Without seconds, the seconds are simply dropped and not rounded: 10:30:59 becomes "10:30".
    if (showSeconds)
    {
      return zeroPad(hour, 2) + ':' + zeroPad(minute, 2) + ':' + zeroPad(second, 2);
    }
    else
    {
      return zeroPad(hour, 2) + ':' + zeroPad(minute, 2);
    }
  }

  private static String formatTime(Calendar gc, boolean showSeconds)
  {

    // HOUR_OF_DAY is on the 0 to 23 clock, the same range parseTime accepts, so formatted times
    // parse back.
    int hour = gc.get(Calendar.HOUR_OF_DAY);
    int minute = gc.get(Calendar.MINUTE);
    int second = gc.get(Calendar.SECOND);

    return formatTime(hour, minute, second, showSeconds);
  }

  public static Date getDate(int year, int month, int day)
  {
    return getDate(year, month, day, TimeZone.getTimeZone("GMT"));
  }

  public static Date getDate(int year, int month, int day, TimeZone timeZone)
  {
    Calendar calendar = new GregorianCalendar(timeZone);

    // Non-lenient mode makes getTime throw IllegalArgumentException for out-of-range fields, such
    // as day 31 in a 30-day month, instead of rolling over into the next month.
    calendar.setLenient(false);
    // set does not touch MILLISECOND, which still holds the current time from construction;
    // without the clear on the next line, equal inputs could give different Dates.
    calendar.set(year, month - 1, day, 0, 0, 0);
    calendar.clear(Calendar.MILLISECOND);
    return calendar.getTime();
  }

  public static Date getDateTime(int year, int month, int day, int hour, int minute, int second)
  {
    return getDateTime(year, month, day, hour, minute, second, TimeZone.getTimeZone("GMT"));
  }

  public static Date getDateTime(int year, int month, int day, int hour, int minute, int second, TimeZone timeZone)
  {
    Calendar calendar = new GregorianCalendar(timeZone);

    // Hour must be 0 to 23 here; the same non-lenient rule as getDate rejects out-of-range hours,
    // minutes and seconds.
    calendar.setLenient(false);
    calendar.set(year, month - 1, day, hour, minute, second);
    calendar.clear(Calendar.MILLISECOND);
    return calendar.getTime();
  }

  public static Date parseLocal(String representation)
  {
    // No local time zone is applied; this gives exactly the GMT result of parse.
    return parse(representation);
  }

  public static String formatLocal(Date representation)
  {
    // Like parseLocal, this formats in GMT and prints the date only.
    return format(representation);
  }
}
