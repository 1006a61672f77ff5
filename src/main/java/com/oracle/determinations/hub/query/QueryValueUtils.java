package com.oracle.determinations.hub.query;

import com.oracle.determinations.util.text.DateTimeFormatter;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/* ****************************************************************************************************************************************************
 * Class   : com.oracle.determinations.hub.query.QueryValueUtils
 * Purpose : This utility class or routines for converting an value with the assumption of the underlying types.
 ******************************************************************************************************************************************************/
public class QueryValueUtils
{

    /*
     * The example of how a date time looks like
     */
    private static final String DATE_TIME_SAMPLE = "2020-04-03T09:51:20Z";
    /*
     * The date format
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    /*
     * The formatter of dates
     */
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat(QueryValueUtils.DATE_FORMAT);

    /**
     * This method detects whether this text is an enclosed text.
     * 
     * @param text the to convert
     * @return <code>true</code> if a text literal can be detected, otherwise <code>false</code>
     */
    public static boolean isText(String text)
    {
        // Any enclosed token counts as text, including date and date-time literals.
        return QueryValueUtils.toText(text) != null;
    }

    /**
     * This method extracts the enclosed text.
     * 
     * @param text the text from which to extract the text literal
     * @return the text literal
     */
    public static String toText(String text)
    {
        // "''" yields the empty string; longer values lose only their first and last character.
        if(isEnclosed(text))
        {
            if(text.length() > 2)
            {
                text = text.substring(1, text.length() - 1);
                return text;
            }
            else
                return "";
        }

        return null;
    }

    /**
     * This method detects whether this text is an enclosed representation of the date form of the ISO timestamp.
     * 
     * @param text the text to convert
     * @return <code>true</code> if a date literal can be detected, otherwise <code>false</code>
     */
    public static boolean isDate(String text)
    {
        return QueryValueUtils.toDate(text) != null;
    }

    /**
     * This method extracts the enclosed text and converts it to a date.
     * 
     * @param text the text from which to extract the date literal
     * @return the date literal
     */
    public static Date toDate(String text)
    {
        // The quoted length must be exactly 12: ten characters for yyyy-MM-dd plus two quotes,
        // e.g. '2020-04-03'. A parse failure yields null rather than an exception.
        if(isEnclosed(text) && (text.length() == DATE_FORMAT.length() + 2))
        {
            try
            {
                text = text.substring(1, text.length() - 1);
                // The shared SimpleDateFormat parses in the JVM default time zone.
                synchronized(DATE_FORMATTER)
                {
                    return DATE_FORMATTER.parse(text);
                }
            }
            catch(Exception ex)
            {
            }
        }

        return null;
    }

    /**
     * This method detects whether this text is an enclosed representation of the date-time form of the ISO date-time.
     * 
     * @param text the text to convert
     * @return <code>true</code> if a date-time literal can be detected, otherwise <code>false</code>
     */
    public static boolean isDateTime(String text)
    {
        return QueryValueUtils.toDateTime(text) != null;
    }

    /**
     * This method extracts the enclosed text and converts it to a date-time.
     * 
     * @param text the text from which to extract the date-time literal
     * @return the date-time literal
     */
    public static Date toDateTime(String text)
    {
        // Only the length of DATE_TIME_SAMPLE matters: 20 characters plus two quotes gives 22,
        // e.g. '2020-04-03T09:51:20Z'. A parse failure yields null.
        if(isEnclosed(text) && (text.length() == DATE_TIME_SAMPLE.length() + 2))
        {
            try
            {
                text = text.substring(1, text.length() - 1);
                return DateTimeFormatter.parseISOGMT(text);
            }
            catch(Exception ex)
            {
            }
        }

        return null;
    }

    /**
     * This method converts a date or date-time representation to time-stamp.
     * 
     * @param text the text from which to extract the date or date-time literal
     * @return the time-stamp
     */
    public static Timestamp toTimeStamp(String text)
    {
        // The date form is tried first. The two lengths differ (12 and 22), so at most one form
        // can match, and null is returned when neither does.
        Date date = QueryValueUtils.toDate(text);
        if(date == null)
            date = QueryValueUtils.toDateTime(text);

        return date != null ? new Timestamp(date.getTime()) : null;
    }

    /**
     * This method detects whether this text is an enclosed base64 string.
     * 
     * @param text the text to convert
     * @return <code>true</code> if a base 64 string literal can be detected, otherwise <code>false</code>
     */
    public static boolean isBase64(String text)
    {
        return QueryValueUtils.toBase64(text) != null;
    }

    /**
     * This method extracts the enclosed text as a base 64 encoded string.
     * 
     * @param text the text from which to extract the base64 string literal
     * @return the base64 string literal
     */
    public static String toBase64(String text)
    {
        // Any enclosed text qualifies, and its content is returned unchanged.
        return toText(text);
    }

    /**
     * This method detects whether this text is a boolean.
     * 
     * @param text the text to convert
     * @return <code>true</code> if a boolean literal can be detected, otherwise <code>false</code>
     */
    public static boolean isBoolean(String text)
    {
        return QueryValueUtils.toBoolean(text) != null;
    }

    /**
     * This method converts the text to a boolean, ignoring case.
     * 
     * @param text the text from which to extract the boolean literal
     * @return the boolean literal
     */
    public static Boolean toBoolean(String text)
    {
        // Matching ignores case and accepts only unquoted words, so "TRUE" gives true but "'true'"
        // gives null. A null text also gives null.
        if("true".equalsIgnoreCase(text))
            return true;
        else if("false".equalsIgnoreCase(text))
            return false;

        return null;
    }

    /**
     * This method detects whether this text is an integer.
     * 
     * @param text the text to convert
     * @return <code>true</code> if an integer literal can be detected, otherwise <code>false</code>
     */
    public static boolean isInteger(String text)
    {
        return QueryValueUtils.toInteger(text) != null;
    }

    /**
     * This method converts the text, which must not be enclosed in quotes, to an integer.
     * 
     * @param text the text from which to extract the integer literal
     * @return the integer literal
     */
    public static Integer toInteger(String text)
    {
        if(!QueryValueUtils.isEnclosed(text))
        {
            try
            {
                // Values outside the int range, such as 2147483648, and decimals such as "1.5"
                // fail to parse and yield null.
                return Integer.parseInt(text);
            }
            catch(Exception ex)
            {
            }
        }

        return null;
    }

    /**
     * This method detects whether this text is a number.
     * 
     * @param text the text to convert
     * @return <code>true</code> if a number literal can be detected, otherwise <code>false</code>
     */
    public static boolean isNumber(String text)
    {
        return QueryValueUtils.toNumber(text) != null;
    }

    /**
     * This method converts the text, which must not be enclosed in quotes, to a number.
     * 
     * @param text the text from which to extract the number literal
     * @return the number literal
     */
    public static Double toNumber(String text)
    {
        if(!QueryValueUtils.isEnclosed(text))
        {
            try
            {
                // parseDouble also accepts forms such as "1e3" (1000.0), "NaN" and "Infinity".
                // Every integer text is also a number.
                return Double.parseDouble(text);
            }
            catch(Exception ex)
            {
            }
        }

        return null;
    }

    /**
     * This method detects whether the text is enclosed in quotes.
     * 
     * @param text the text to convert
     * @return <code>true</code> if the text is enclosed in quotes, otherwise <code>false</code>
     */
    private static boolean isEnclosed(String text)
    {
        // "''" counts as enclosed but a single "'" does not. A null text throws
        // NullPointerException.
        return text.length() >= 2 && text.charAt(0) == '\'' && text.charAt(text.length() - 1) == '\'';
    }
}
