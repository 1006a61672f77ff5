package com.oracle.determinations.web.platform.plugins.formatting;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.engine.TrivialFormatter;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.local.temporal.TemporalValue;
import com.oracle.determinations.engine.util.HaleyDateFormat;
import com.oracle.determinations.web.platform.controller.SessionContext;
import com.oracle.determinations.web.platform.exceptions.FormatValueException;
import com.oracle.determinations.web.platform.exceptions.InputValueParseException;
import com.oracle.determinations.web.platform.exceptions.error.NoActiveSessionError;
import com.oracle.determinations.web.platform.plugins.PlatformSessionPlugin;
import com.oracle.determinations.web.platform.plugins.PlatformSessionRegisterArgs;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletConfiguration;
import com.oracle.determinations.web.platform.util.HaleyExtendedProperties;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Default implementation of conversions between data model related parameters,
 * always in the interview region's Locale.
 * 
 */
public class DefaultFormatter implements WebDeterminationsFormatterPlugin {

    /**
     * The text used when a boolean value evaluates to True
     */
    private String trueDisplayValue = "true";

    /**
     * The text used when a boolean value evaluates to False
     */
    private String falseDisplayValue = "false";

    /**
     * The text used when a value is unknown
     */
    private String unknownDisplayValue = "unknown";

    /**
     * The text used when a value is uncertain
     */
    private String uncertainDisplayValue = "uncertain";

    /**
     * The text placed between a temporal value and the date it applies from
     */
    private String temporalSeparator = "from";

    /**
     * The Locale describing the interview region
     */
    private Locale regionLocale;

    /**
     * The Application Properties to use
     */
    private WebDeterminationsServletConfiguration applicationProperties;

    /**
     * The formatter used when converting date values to strings
     */
    private DateFormat outputDateFormat;

    /**
     * An ArrayList representing all the allowable formats for parsing date
     * input values
     */
    private ArrayList inputDateFormats = new ArrayList();

    /**
     * The formatter used when converting currency values to strings
     */
    private DecimalFormat outputCurrencyFormat;

    /**
     * An ArrayList representing all the allowable formats for parsing currency
     * input values
     */
    private ArrayList inputCurrencyFormats = new ArrayList();

    /**
     * The formatter used when converting number values to strings
     */
    private DecimalFormat outputNumberFormat;

    /**
     * An ArrayList representing all the allowable formats for parsing number
     * input values
     */
    private ArrayList inputNumberFormats = new ArrayList();

    /**
     * The formatter used when converting date-time values to strings
     */
    private DateFormat outputDateTimeFormat;

    /**
     * A short formatter used when converting date-time values without seconds
     * to strings
     */
    private DateFormat outputDateTimeFormatShort;

    /**
     * An ArrayList representing all the allowable formats for parsing date-time
     * input values
     */
    private ArrayList inputDateTimeFormats = new ArrayList();

    /**
     * Constructor which constructs a new Default Formatter object using the
     * SessionContext supplied
     *
     * @param ctx the SessionContext to use
     */
    public DefaultFormatter(SessionContext ctx) {
        // All formats are built here from the session. A context with no interview session throws
        // NoActiveSessionError before any field is set.
        init(ctx);
    }

    /**
     * The properties are ignored. All configuration comes from the SessionContext in init.
     */
    public void initialize(Map properties) {
    }

    /**
     * Every type is claimed. Unsupported types fail later, in parse or getFormattedValue.
     */
    public boolean canFormatType(byte type) {
        return true;
    }

    public boolean canFormatTemporal() {
        return true;
    }

    /**
     * With no attribute, errors carry no attribute id, and displayUnformatted is never applied.
     */
    public Object parse(byte type, String value) {
        return parse(type, value, null);
    }

    public Object parse(byte type, String value, Attribute attr)
            throws InputValueParseException {
        String attributeId = attr != null ? attr.getName() : null;
        // This is checked before the type switch, so a text value equal to the unknown text also
        // becomes unknown. The literal word matches case-insensitively, but the localized text
        // must match exactly.
        if (value == null || value.toLowerCase().equals("unknown")
                || value.equals(unknownDisplayValue)) {
            //
            // Leave the value as null to be parsed by the engine as an Unknown
            // value.
            //
            return null;
        }

        if (value.toLowerCase().equals("uncertain")
                || value.equals(uncertainDisplayValue)) {
            //
            // Return Uncertain.INSTANCE, which will be parsed by the engine as
            // an Uncertain value.
            //
            return Uncertain.INSTANCE;
        }

        //
        // Now process strings according to the attribute's datatype
        //
        switch (type) {
            // Booleans use the same rule: the literal word ignores case, while the display text
            // must match exactly. Anything else is rejected.
            case 1:

                if (value.toLowerCase().equals("true")
                        || value.equals(trueDisplayValue)) {
                    return Boolean.TRUE;
                } else if (value.toLowerCase().equals("false")
                        || value.equals(falseDisplayValue)) {
                    return Boolean.FALSE;
                }
                throw new InputValueParseException(value, attributeId, type);

            // Configured input date formats are tried first and the output date format last. The
            // first one that consumes the whole string wins.
            case 16:

                return parse(inputDateFormats, value, attributeId, type);

            case 64:

                return parseDateTime(value, attributeId);

            // Text comes back unchanged. Only values matching the unknown or uncertain texts were
            // filtered out above.
            case 2:
                return value;

            // The unformatted path uses Double.valueOf, so bad input throws NumberFormatException
            // rather than InputValueParseException.
            case 4:

                // Unformatted attributes are parsed directly as a double.
                if (attr != null && attr.isDisplayUnformatted()) {
                    return Double.valueOf(value);
                }
                // DecimalFormat may return a Long or a Double, so the result is widened. For
                // example, "1,234" gives Long 1234, which becomes 1234.0.
                return ((Number) parse(inputNumberFormats, value, attributeId,
                        type)).doubleValue();

            case 8:

                return ((Number) parse(inputCurrencyFormats, value, attributeId,
                        type)).doubleValue();

            // The byte -128 is 0x80. getFormattedValue matches it with the (type & ~0x7f) test.
            case -128:

                return parseTimeOfDay(value);

            default:
                throw new IllegalArgumentException("Invalid Haley type: "
                        + type);
        }
    }

    private TimeOfDay parseTimeOfDay(String val) {
        return HaleyDateFormat.parseTime(ensureSeconds(val));
    }

    /**
     * Utils method to make sure that 'time' is of format 'hh:mm:ss'
     *
     * @param time A non-null string
     * @return The same input string with ':ss' tacked on to the end in case the
     * original string does not have seconds in it.
     */
    private String ensureSeconds(String time) {
        String s = time;
        // "10:30" becomes "10:30:00". "10:30:15" and "10" are left unchanged.
        if (s.split(":").length == 2) {
            s = s + ":00";
        }
        return s;
    }

    /**
     * A value must match a full date-time format, or a date followed by a time of day. A date
     * alone is rejected, because a date that consumes the whole string falls through to the next
     * format.
     */
    private Object parseDateTime(String value, String attributeId) {
        int valueLength = value.length();

        // Try date time formats first
        for (Object o : inputDateTimeFormats) {
            ParsePosition pos = new ParsePosition(0);
            Format dateFormat = (Format) o;
            // parseObject returns null on failure instead of throwing. pos marks where parsing
            // stopped.
            Object parsedValue = dateFormat.parseObject(value, pos);

            if (parsedValue != null) {
                //
                // Parsing succeeded only if we consumed the entire string.
                //
                String unParsed = value.substring(pos.getIndex(), valueLength);
                if (unParsed.trim().length() == 0) {
                    return parsedValue;
                }
            }
        }

        // Could not parse as a date-time: try date followed by time of day
        for (Object formatter : inputDateFormats) {
            ParsePosition pos = new ParsePosition(0);
            Format dateFormat = (Format) formatter;

            Object parsedValue = dateFormat.parseObject(value, pos);
            if (parsedValue != null) {
                //
                // A date value was parsed. Try to parse the remaining part of value
                // as a time of day.
                //
                String unParsed = value.substring(pos.getIndex(), valueLength);
                if (unParsed.trim().length() != 0) {
                    String timeStr = value.substring(pos.getIndex()).trim();
                    // Exceptions from parseTime propagate, and the remaining date formats are not
                    // tried.
                    TimeOfDay timeOfDay = HaleyDateFormat.parseTime(ensureSeconds(timeStr));
                    //
                    // Using a calendar will handle adjusting the date portion if
                    // time of day rolls over the 24 hour boundary.
                    //
                    Calendar cal = Calendar.getInstance();
                    cal.setTime((Date) parsedValue);
                    // The time of day is set as clock time on the parsed date. For example,
                    // 2 Jan plus 13:45 gives 2 Jan 13:45:00.
                    cal.set(Calendar.HOUR_OF_DAY, timeOfDay.getHour());
                    cal.set(Calendar.MINUTE, timeOfDay.getMinute());
                    cal.set(Calendar.SECOND, timeOfDay.getSecond());

                    return cal.getTime();
                }
            }
        }
        //
        // All parsing attempts failed.
        //
        throw new InputValueParseException(value, attributeId,
                (byte) 64);
    }

    public String getFormattedValue(byte type, Object value) {
        return getFormattedValue(type, value, null);
    }

    /**
     * null gives the unknown text. Uncertain is matched by identity.
     */
    public String getFormattedValue(byte type, Object value, Attribute attr) {
        String attributeName = (attr == null) ? null : attr.getName();
        if (value == null) {
            return unknownDisplayValue;
        }

        if (value == Uncertain.INSTANCE) {
            return uncertainDisplayValue;
        }

        //
        // Handle temporal values. Temporal values can be of any supported
        // datatype.
        //
        if (value instanceof TemporalValue) {
            TemporalValue tv = (TemporalValue) value;
            // The first value has no start date, and each later value is shown with its start
            // date. For example, values 10 and 20 from D give "{10, 20 from D}". These nested
            // calls pass no attribute, so displayUnformatted and displaySeconds do not apply
            // inside temporal values.
            String formattedVal = getFormattedValue(type, tv.getValue(0));
            for (int i = 1; i < tv.size(); i++) {
                formattedVal += ", "
                        + getFormattedValue(type, tv.getValue(i))
                        + " "
                        + temporalSeparator
                        + " "
                        + getFormattedValue((byte) 16,
                                tv.getDate(i).toEngineDate());

            }
            return "{" + formattedVal + "}";
        }

        //
        // Now process according to the attribute's datatype.
        //
        if ((type & 1) != 0) {
            if (value instanceof Boolean) {
                return value.equals(Boolean.TRUE) ? trueDisplayValue
                        : falseDisplayValue;
            }
        } else if ((type & 8) != 0) {
            return outputCurrencyFormat.format(value);
        } else if ((type & 4) != 0) {
            // If attribute is displayUnformatted, get the unformatted value.
            if (attr != null && attr.isDisplayUnformatted()) {
                return TrivialFormatter.getUnformattedValue(type, value, attr);
            }
            return outputNumberFormat.format(value);
        } else if ((type & 0x10) != 0) {
            return outputDateFormat.format(value);
        } else if ((type & 0x40) != 0) {
            // outputDateTimeFormatShort exists only when no output date-time format is configured.
            // Otherwise values without seconds still use the full format.
            if (attr != null && !attr.isDisplaySeconds()
                    && outputDateTimeFormatShort != null) {
                return outputDateTimeFormatShort.format(value);
            }
            return outputDateTimeFormat.format(value);
        } else if ((type & 2) != 0) {
            return value.toString();
        } else if ((type & ~0x7f) != 0) {
            if (attr == null) {
                return HaleyDateFormat
                        .formatTime((TimeOfDay) value);
            } else {
                return HaleyDateFormat.formatTime(
                        (TimeOfDay) value,
                        attr.isDisplaySeconds());
            }
        }

        //
        // If we get here, then the value is not one of those that we
        // expected.
        //
        throw new FormatValueException("An unexpected value appeared: "
                + value.getClass(), value.toString(), attributeName, type);
    }

    /**
     * Initialize this Default Formatter with the SessionContext supplied
     *
     * @param ctx The SessionContext to init with
     */
    private void init(SessionContext ctx) {
        if (ctx.getInterviewSession() == null) {
            throw new NoActiveSessionError();
        }
        applicationProperties = ctx.getServletConfiguration();

        String localeString = ctx.getInterviewSession().getLocale();
        String projectRegion = ctx.getInterviewSession().getRulebase()
                .getRegion();
        // The region is split at its last hyphen, so "en-US" gives "en" and "US". A region with no
        // hyphen throws StringIndexOutOfBoundsException.
        String languageCode = projectRegion.substring(0, projectRegion
                .lastIndexOf("-"));
        String regionCode = projectRegion.substring(projectRegion
                .lastIndexOf("-") + 1);
        this.regionLocale = new Locale(languageCode, regionCode);

        // Display texts come from the session locale's bundle, but number and date formats use the
        // rulebase region. The two can therefore differ.
        HaleyExtendedProperties localeProps = ctx.getServletContext()
                .getMessageService().getMessageBundleOrDefault(localeString);

        // Get the boolean type parameters
        this.trueDisplayValue = localeProps.getString("boolean-true");
        this.falseDisplayValue = localeProps.getString("boolean-false");
        this.unknownDisplayValue = localeProps.getString("boolean-unknown");
        this.uncertainDisplayValue = localeProps.getString("boolean-uncertain");

        // Find the temporal operator string
        this.temporalSeparator = localeProps
                .getString("output-temporal-separator");
        if (this.temporalSeparator == null) {
            // Try seperator, i.e. with "e" instead of "a"
            this.temporalSeparator = localeProps
                    .getString("output-temporal-seperator");
        }

        DecimalFormatSymbols defaultSymbols = new DecimalFormatSymbols(
                regionLocale);
        // Convert a no-break-space (0xA0) grouping separator to a regular
        // space (0x20).
        if (defaultSymbols.getGroupingSeparator() == 0xA0) {
            defaultSymbols.setGroupingSeparator((char) 0x20);
        }

        String decimalSeparatorString = applicationProperties
                .getDecimalSeparator();
        if (decimalSeparatorString != null) {
            // The override must be exactly one character. It also sets the monetary separator, so
            // currency uses the same one.
            if (decimalSeparatorString.length() != 1) {
                throw new IllegalArgumentException("Invalid decimal separator '"
                        + decimalSeparatorString
                        + "' must be exactly one character for locale: "
                        + localeString);
            }
            defaultSymbols.setDecimalSeparator(decimalSeparatorString.charAt(0));
            defaultSymbols.setMonetaryDecimalSeparator(defaultSymbols
                    .getDecimalSeparator());
        }

        String currencySymbol = applicationProperties.getCurrencySymbol();
        if (currencySymbol != null) {
            defaultSymbols.setCurrencySymbol(currencySymbol);
        }

        // There is one symbol set per configured grouping separator. symbols[0] is defaultSymbols
        // itself, so the first separator also becomes the grouping separator of every output
        // format built below.
        DecimalFormatSymbols[] symbols = new DecimalFormatSymbols[] { defaultSymbols };
        String separators = applicationProperties.getGroupingSeparators();
        if (separators != null) {
            // Surrounding quotes are stripped so the value can hold a space. For example, "\" .\""
            // gives the two separators ' ' and '.'.
            if (separators.length() > 1 && separators.startsWith("\"")
                    && separators.endsWith("\"")) {
                separators =
                        separators.substring(1, separators.length() - 1);
            }
            if (separators.length() > 1) {
                symbols = new DecimalFormatSymbols[separators.length()];
                symbols[0] = defaultSymbols;
            }
            for (int i = 0; i < separators.length(); i++) {
                char separator = separators.charAt(i);
                // This compares against the decimal separator already overridden above, so that
                // override must come first.
                if (separator == defaultSymbols.getDecimalSeparator()) {
                    throw new IllegalArgumentException(
                            "Invalid grouping separator '"
                                    + separator
                                    + "' must not be the same as decimal separator for locale: "
                                    + localeString);
                }
                if (i > 0) {
                    // Clones are taken after symbols[0] has changed and then get their own
                    // separator.
                    symbols[i] = (DecimalFormatSymbols) defaultSymbols.clone();
                }
                symbols[i].setGroupingSeparator(separator);
            }
        }

        // Output currency format
        String outputFormat = applicationProperties.getOutputCurrencyFormat();
        if (outputFormat == null) {
            // Default currency format
            outputCurrencyFormat = (DecimalFormat) DecimalFormat
                    .getCurrencyInstance(regionLocale);
            outputCurrencyFormat.setDecimalFormatSymbols(defaultSymbols);
        } else {
            // ¤ is prepended unless the pattern already has ¤, a ';' negative pattern, or the
            // currency symbol.
            outputFormat = addCurrencyMarker(outputFormat, defaultSymbols
                    .getCurrencySymbol());
            DecimalFormat formatter = (DecimalFormat) NumberFormat
                    .getCurrencyInstance(regionLocale);
            formatter.setDecimalFormatSymbols(defaultSymbols);
            formatter.applyPattern(outputFormat);
            outputCurrencyFormat = formatter;
        }

        // Input currency formats
        String[] currencyFormats = applicationProperties
                .getInputCurrencyFormats();
        //
        // the first entry is the default input format, which should be the
        // same as the output format
        //
        inputCurrencyFormats.add(outputCurrencyFormat);

        //
        // Assume a given currency format includes the currency marker.
        // If we don't find any currency markers then we add
        // a format for both with and without the currency marker.
        boolean formatIncludesCurrencyMarker = false;
        if (currencyFormats.length > 0) {
            for (String currencyFormat : currencyFormats) {
                // One marked pattern is enough to suppress the ¤ prefixing below for every
                // pattern.
                if (currencyFormat.contains("\u00a4")
                        || currencyFormat.contains(defaultSymbols
                                .getCurrencySymbol())) {
                    // User has explicitly provided a currency marker or the
                    // actual currency symbol for their currency.
                    formatIncludesCurrencyMarker = true;
                }
                // Each pattern is added once per symbol set. For example, 1 pattern and 2
                // separators gives 3 formats in all.
                for (DecimalFormatSymbols dfs : symbols) {
                    DecimalFormat formatter = (DecimalFormat) NumberFormat
                            .getCurrencyInstance(regionLocale);
                    formatter.setDecimalFormatSymbols(dfs);
                    formatter.applyPattern(currencyFormat);
                    inputCurrencyFormats.add(formatter);
                }
            }

            if (!formatIncludesCurrencyMarker) {
                //
                // No marker provided.
                // Add a marker to existing inputCurrencyFormats
                int nFormats = inputCurrencyFormats.size();
                // nFormats is read before adding, so only the existing formats get a ¤-prefixed
                // copy. The 3 formats above become 6.
                for (int iFormat = 0; iFormat < nFormats; iFormat++) {
                    DecimalFormat formatter = (DecimalFormat) ((DecimalFormat) inputCurrencyFormats
                            .get(iFormat)).clone();
                    formatter.applyPattern("\u00a4"
                            + formatter.toPattern());
                    inputCurrencyFormats.add(formatter);
                }
            }
        } else {
            //
            // no currency input formats registered at all
            // use default plus no currency symbol formatter
            //
            DecimalFormat formatter = (DecimalFormat) NumberFormat
                    .getNumberInstance(regionLocale);
            formatter.setDecimalFormatSymbols(defaultSymbols);
            inputCurrencyFormats.add(formatter);
        }

        // Output number format
        outputFormat = applicationProperties.getOutputNumberFormat();
        if (outputFormat == null) {
            // Default number format
            outputNumberFormat = (DecimalFormat) DecimalFormat
                    .getNumberInstance(regionLocale);
            outputNumberFormat.setDecimalFormatSymbols(defaultSymbols);
        } else {
            DecimalFormat formatter = (DecimalFormat) NumberFormat
                    .getNumberInstance(regionLocale);
            formatter.setDecimalFormatSymbols(defaultSymbols);
            formatter.applyPattern(outputFormat);
            outputNumberFormat = formatter;
        }

        // Input number formats
        String[] inputFormats = applicationProperties.getInputNumberFormats();
        //
        // the first entry is the default input format, which should be the
        // same as the output format
        //
        inputNumberFormats.add(outputNumberFormat);
        // As with currency, each input pattern is added once per grouping-separator symbol set,
        // after the output format.
        if (inputFormats.length > 0) {
            for (String inputFormat : inputFormats) {
                for (DecimalFormatSymbols dfs : symbols) {
                    DecimalFormat formatter = (DecimalFormat) NumberFormat
                            .getNumberInstance(regionLocale);
                    formatter.setDecimalFormatSymbols(dfs);
                    formatter.applyPattern(inputFormat);
                    inputNumberFormats.add(formatter);
                }
            }
        }

        // Output date format
        outputFormat = applicationProperties.getOutputDateFormat();
        if (outputFormat == null) {
            // Default date format
            outputDateFormat = DateFormat.getDateInstance(DateFormat.SHORT,
                    regionLocale);
        } else {
            outputDateFormat = new SimpleDateFormat(outputFormat, regionLocale);
        }
        // Non-lenient parsing rejects out-of-range fields, such as month 13, instead of rolling
        // them over.
        outputDateFormat.setLenient(false);

        // Input date formats
        inputFormats = applicationProperties.getInputDateFormats();
        if (inputFormats != null) {
            for (String inputFormat : inputFormats) {
                SimpleDateFormat f = new SimpleDateFormat(inputFormat,
                        regionLocale);
                f.setLenient(false);
                inputDateFormats.add(f);
            }
        }
        //
        // Add output date format to end of input formats.
        //
        inputDateFormats.add(outputDateFormat);

        // Output date time format
        outputFormat = applicationProperties.getOutputDatetimeFormat();
        if (outputFormat == null) {
            // Default date time format
            outputDateTimeFormat = DateFormat.getDateTimeInstance(
                    DateFormat.SHORT, DateFormat.MEDIUM, regionLocale);
            outputDateTimeFormatShort = DateFormat.getDateTimeInstance(
                    DateFormat.SHORT, DateFormat.SHORT, regionLocale);
        } else {
            outputDateTimeFormat = new SimpleDateFormat(outputFormat,
                    regionLocale);
        }
        outputDateTimeFormat.setLenient(false);

        // Input date time formats
        inputFormats = applicationProperties.getInputDatetimeFormats();
        if (inputFormats != null) {
            for (String inputFormat : inputFormats) {
                SimpleDateFormat f = new SimpleDateFormat(inputFormat,
                        regionLocale);
                f.setLenient(false);
                inputDateTimeFormats.add(f);
            }
        }
        //
        // Add output date time format to end of input formats.
        //
        inputDateTimeFormats.add(outputDateTimeFormat);
        if (outputDateTimeFormatShort != null) {
            outputDateTimeFormatShort.setLenient(false);
            inputDateTimeFormats.add(outputDateTimeFormatShort);
        }
    }

    private static String addCurrencyMarker(String outputFormat,
            String currencyMarker) {
        //
        // If the output format already contains a currency marker, the
        // currency symbol or a negative pattern, it is left unchanged.
        //
        if (!outputFormat.contains("\u00a4")
                && !outputFormat.contains(";")
                && !outputFormat.contains(currencyMarker)) {
            //
            // If the user has not explicitly set a currency marker
            // and a negative pattern, then we add a currency marker to the
            // beginning of the outputFormat.
            //
            // If the user really wanted to not have a currency marker then
            // he would need explicitly set outputFormat = '###0.00;###0.00'.
            //
            return "\u00a4" + outputFormat;
        }

        return outputFormat;
    }

    /**
     * Parses a String value using the first of the supplied formatters that
     * consumes the entire string
     *
     * @param formatters  The List of formatters to use
     * @param value The value to parse
     * @param attributeId The Id of the attribute (for error reporting purposes)
     * @param type The language type
     * @return A language specific object
     */
    private Object parse(ArrayList formatters, String value,
            String attributeId, byte type) {
        // The first formatter that consumes the whole string wins, with trailing whitespace
        // allowed. "12abc" parses 12 but leaves "abc", so it is rejected.
        int valueLength = value.length();
        for (Object formatter : formatters) {
            ParsePosition pos = new ParsePosition(0);
            Format f = (Format) formatter;
            Object parsedValue = f.parseObject(value, pos);

            if (parsedValue != null) {
                //
                // Parsing succeeded only if we consumed the entire string.
                //
                String unParsed = value.substring(pos.getIndex(), valueLength);
                if (unParsed.trim().length() == 0) {
                    return parsedValue;
                }
            }
        }
        //
        // All parsing attempts failed.
        //
        throw new InputValueParseException(value, attributeId, type);
    }

    public PlatformSessionPlugin getInstance(PlatformSessionRegisterArgs args) {
        // Each call builds a new formatter from the given session. No state is shared with this
        // instance.
        return new DefaultFormatter(args.getContext());
    }
}
