package com.oracle.determinations.engine;

import com.oracle.determinations.engine.TemporalValue;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Implement the {@link Formatter} interface class in the simplest possible way.
 * This formatter formats string/text attributes without enclosing quotes, and formats date/times in an unambiguous
 * format which is nevertheless more or less readable.
 * <p>
 * The formatter is stateless and is not localized.
 * </p>
 * 
 *
 */
public final class TrivialFormatter implements Formatter, Serializable
{
    /**
     * The default decimal and monetary symbols to use for numeric values.
     */
    private static final DecimalFormatSymbols NUMBER_SYMBOLS = new DecimalFormatSymbols(Locale.US);

    /**
     * The default date symbols to use for date values.
     */
    private static final DateFormatSymbols DATE_SYMBOLS = new DateFormatSymbols(Locale.US);

    /**
     * The default decimal format to use for numbers. The default decimal format has at least one digit after the
     * decimal point, to ensure that 1.0 displays as "1.0" and not "1".
     */
    private static final DecimalFormat DEFAULT_DECIMAL_FORMAT = new DecimalFormat("0.0########################",
        NUMBER_SYMBOLS);

    /**
     * The unformatter to use when the plain form of a numeric is required.
     */
    private static final DecimalFormat UNFORMATTER = new DecimalFormat("0.########################", NUMBER_SYMBOLS);

    /**
     * The ISO date format to use for xml dateTime formats. Date strings are of the format "1972-02-20T00:00:00".
     */
    private static final SimpleDateFormat DATE_TIME_XML_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
        DATE_SYMBOLS);

    /**
     * The ISO dateTime format to use for dateTime formats. Date-time strings are of the format "1972-02-20 00:00:00".
     */
    private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", DATE_SYMBOLS);

    /**
     * The ISO date format to use for date formats. Date strings are of the format "1972-02-20".
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", DATE_SYMBOLS);


    /**
     * The date-time format for the current formatter.
     */
    private final SimpleDateFormat dateTimeFormat;

    /**
     * The singleton instance of this formatter for plain text output.
     */
    public static final TrivialFormatter TEXT_INSTANCE = new TrivialFormatter(false);

    /** The singleton instance for the XML date format.  This uses an XML-compliant date-time format.
     */
    public static final TrivialFormatter XML_INSTANCE = new TrivialFormatter(true);

    /**
     * Both singletons share the static formats and differ only in the date-time pattern: XML
     * output uses a 'T' separator, plain text uses a space.
     */
    private TrivialFormatter (final boolean formattingForXML)
    {
        dateTimeFormat = formattingForXML ? DATE_TIME_XML_FORMAT : DATE_TIME_FORMAT;

    }

    /**
     * {@inheritDoc}
     */
    public void initialize(final Map config)
    {
        // Do nothing.
    }

    /**
     * {@inheritDoc}
     */
    public boolean canFormatType(final byte type)
    {
        // Accepts every type; any type not matched by a branch in getFormattedValue falls back to
        // toString().
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean canFormatTemporal()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public String getFormattedValue(final byte type, final Object value, final Attribute attr)
    {
        // Null and Uncertain are checked before any type test, so they print as "unknown" and
        // "uncertain" for every attribute type.
        if (value == null)
        {
            return "unknown";
        }
        else if (value == Uncertain.INSTANCE)
        {
            return "uncertain";
        }
        else if (value instanceof TemporalValue)
        {
            // Temporal values are handled before the type bits because they wrap per-period values
            // rather than being values of the type.
            return formatTemporalValue((TemporalValue) value, attr);
        }
        else if ((type & 0x10) != 0) // date types
        {
            // The type tests run in order, so a type with bits from more than one group takes the
            // first matching branch. A value that is not a Date falls through to toString().
            if (value instanceof Date)
            {
                // SimpleDateFormat is not thread-safe, so each call formats with a clone of the
                // shared static instance.
                final SimpleDateFormat formatter = (SimpleDateFormat) DATE_FORMAT.clone();
                return formatter.format((Date) value);
            }
        }
        else if ((type & 0x40) != 0) // date-time types
        {
            if (value instanceof Date)
            {
                final SimpleDateFormat formatter = (SimpleDateFormat) dateTimeFormat.clone();
                return formatter.format((Date) value);
            }
        }
        else if ((type & ~0x7f) != 0) // time-of-day types
        {
            if (value instanceof TimeOfDay) { return formatTimeOfDay((TimeOfDay) value); }
        }
        else if ((type & 0xc) != 0) // numeric types
        {
            // The "0.0###" pattern keeps at least one decimal: 3 gives "3.0" and 2.50 gives "2.5".
            final DecimalFormat formatter = (DecimalFormat) DEFAULT_DECIMAL_FORMAT.clone();
            return formatter.format(value);
        }
        return value.toString();
    }

    /*
     * Pad the given value to 'precision' characters, not including a possible '-' sign.
     */
    private static String zeroPad(final int value, int precision)
    {
        // Pads the digits only and never truncates. zeroPad(-5, 2) gives "-05", zeroPad(123, 2)
        // gives "123", and a precision of zero or less adds no padding.
        final StringBuffer buffer = new StringBuffer();
        final int absValue = Math.abs(value);

        if (value < 0) buffer.append('-');

        final String textValue = Integer.toString(absValue);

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

    private static String formatTimeOfDay(final TimeOfDay timeOfDay)
    {
        final int hour = timeOfDay.getHour();
        final int minute = timeOfDay.getMinute();
        final int second = timeOfDay.getSecond();
        return
            zeroPad(hour, 2) + ':' +
            zeroPad(minute, 2) + ':' +
            zeroPad(second, 2);
    }

    private String formatTemporalValue(TemporalValue tv, Attribute attr)
    {
        // Builds "{v0, v1 from d1, ...}". The leading value comes from valueAtDate(null), and each
        // later entry is followed by its change date as yyyy-MM-dd. A single-entry value prints as
        // "{v0}".
        StringBuffer v = new StringBuffer();
        v.append('{');
        v.append(getFormattedValue(attr.getValueType(), tv.valueAtDate(null), attr));
        if (tv.size() > 1)
        {
            SimpleDateFormat formatter = (SimpleDateFormat) DATE_FORMAT.clone();
            // Starts at 1, so entry 0 is never printed with a date.
            for (int idx = 1; idx < tv.size(); idx++)
            {
                final String changePointDate = formatter.format(tv.getDate(idx).toEngineDate());
                // Each entry is formatted with the attribute's own value type, so null and
                // Uncertain entries print as "unknown" and "uncertain".
                final String value = getFormattedValue(attr.getValueType(), tv.getValue(idx), attr);
                v.append(", ");
                v.append(value);
                v.append(" from ");
                v.append(changePointDate);
            }
        }
        v.append('}');
        return v.toString();
    }

    /**
     * Unlike getFormattedValue, no decimal is forced: 3 gives "3" and 2.50 gives "2.5". Only
     * numeric types are handled.
     */
    public static String getUnformattedValue(final byte type, final Object value, Attribute attr)
    {
        if ((type & 0xc) != 0) // numeric types
        {
            final DecimalFormat unformatter = (DecimalFormat) UNFORMATTER.clone();
            return unformatter.format(value);
        }
        else
        {
            // Callers must handle null, which is returned for every non-numeric type.
            return null; // Nothing to tweak with other types.
        }
    }

    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = -3916723484132741177L;
}
