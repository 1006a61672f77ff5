package com.oracle.determinations.web.restclient.data;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 *  Basic conversion wrapper which allows to parse and format String to Date and
 *  vice-versa using a given SimpleDateFormat pattern value.
 * 
 */
public final class RESTDateTimeUtil 
                                   implements Serializable
{    
    /**
     * This constant represents the datetime format (ISO with GMT zone)
     */    
    public static final String ISO_GMT_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    
    /**
     * Private empty constructor to avoid class instantiation
     */
    private RESTDateTimeUtil(){}
    
    /**
     * Returns the value of a date formatted using the default pattern
     * 
     * @param value the date to be formated.
     * @return String representation of the date using the default format.
     * @throws IllegalArgumentException if an error occurs during formatting the date value.
     */
    public static String formatISOGMT(Date value)
    {
        // Locale.US keeps digits and field text the same whatever the default locale is, and GMT
        // makes the literal 'Z' true. For example, epoch 0 gives "1970-01-01T00:00:00Z".
        return format(ISO_GMT_FORMAT, TimeZone.getTimeZone("GMT"), Locale.US, value);
    }

    /**
     * Returns the value of a date formatted using the given format, locale, and time zone
     * 
     * @param pattern the formatting pattern.
     * @param tz the time zone of the resulting formatted date.
     * @param loc the locale of the resulting formatted date.
     * @param date the date to be converted.
     * @return String representation of the date using the given format.
     * @throws IllegalArgumentException if an error occurs during formatting the date value.
     */
    public static String format(String pattern, TimeZone tz, Locale loc, Date date)
    {
        // Any failure, including a null date or a bad pattern, is reported as
        // IllegalArgumentException carrying only the cause's message.
        try
        {
            // Returns the formatted value
            return getFormatter(pattern, tz, loc).format(date);
        }
        catch (Exception ex)
        {
            throw new IllegalArgumentException("Can not format value: " + ex.getMessage());
        }
    }

    /**
     * Returns a date object created from a string representation of a date formatted using the given format and
     * time zone
     * 
     * @param pattern The format to parse the date
     * @param tz time the time zone of the date to be parsed.
     * @param loc the locale of the date to be parsed.
     * @param value the string to be parsed.
     * @return Object associated the current value parsed using the given format and time zone
     * @throws IllegalArgumentException if an error occurs during parsing the date value.
     */
    public static Date parse(String pattern, TimeZone tz, Locale loc, String value)
    {
        SimpleDateFormat f = getFormatter(pattern, tz, loc);

        // With a ParsePosition, parseObject returns null instead of throwing on failure. On
        // success the index ends just past the consumed text.
        ParsePosition pos = new ParsePosition(0);
        Object parsedValue = f.parseObject(value, pos);
        
        if (parsedValue == null)
        {
            // A second strict parse in GMT separates a well-formed value from a malformed one. If
            // GMT accepts it, the wall-clock time does not exist in tz, for example a time skipped
            // at a daylight-saving change.
            Object v = getFormatter(pattern, TimeZone.getTimeZone("GMT"), loc).parseObject(value, new ParsePosition(0));
            
            if (v != null)
            {
                throw new IllegalArgumentException("The specified date '"+
                                                   value + "' does not exist in the time zone '"
                                                   + tz.getID() +"'.");
            }
            
            throw new IllegalArgumentException("Can not parse value '" + value
                                               + "' using expected format '" + pattern + "'.");
        }
        else
        {
            // Only whitespace may follow the parsed date, so "2020-01-01T00:00:00Z x" is rejected
            // rather than silently truncated.
            if (value.substring(pos.getIndex(), value.length()).trim().length() == 0)
            {
                return (Date) parsedValue;
            }
            throw new IllegalArgumentException("Can not parse value '" + value +
                                               "' using expected format '" + pattern + "'.");
        }
    }
        
    /**
     * Returns a date object created from a string representation of a date formatted using the 
     * format yyyy-MM-dd'T'HH:mm:ss'Z' and GMT time zone
     * 
     * @param value the string to be parsed.
     * @return a date object associated the current value parsed using the ISO GMT format 
     *         pattern
     * @throws IllegalArgumentException if an error occurs during parsing the date value.
     */
    public static Date parseISOGMT(String value)
    {
        return parse(ISO_GMT_FORMAT, TimeZone.getTimeZone("GMT"), Locale.US, value);
    }
    
    /**
     * Returns a dateformat object
     * 
     * @param pattern the pattern to be used when formatting and parsing.
     * @param tz the timezone used for formatting and parsing the dates.
     * @param loc the locale used for formatting and parsing the dates.
     * @return a dateformat object
     */
    private static SimpleDateFormat getFormatter(String pattern, TimeZone tz, Locale loc)
    {
          // A new formatter is built on every call because SimpleDateFormat is not thread-safe. It
          // is strict, so month 13 or February 30 fails instead of rolling over.
          SimpleDateFormat f = new SimpleDateFormat(pattern, loc);
          f.setLenient(false);
          f.setTimeZone(tz);
          return f;
    }
}
