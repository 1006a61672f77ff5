/*
 * Turns attribute values into display text and parses user text back into typed values, using the
 * display strings, separators, currency symbol and patterns from the rulebase's formatter
 * configuration for one session language. The constructor builds every formatter once: one output
 * formatter per kind, plus ordered lists of input formatters that each end with that kind's output
 * formatter. format handles unknown, temporal, enumerated and uncertain values first and then
 * tests bits of the type byte. parse tries the input formatters for the requested type in order
 * and returns the first success. Static helpers build output formatters from a configuration
 * alone, without a rulebase.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.util.datetime.InvalidYearMonthDayException;
import com.oracle.determinations.util.datetime.TimeFormatter;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.datetime.YearMonthDayFormatter;
import com.oracle.determinations.util.text.DateNotInTimeZoneException;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.util.text.DoublePrecisionFormatter;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class DefaultFormatter
        implements Formatter {
    
    private static final long                      serialVersionUID           = -4147574899183682696L;
    
    /**
     * Full language tag of the session, used to look up display strings and, when no instance is
     * given, the enumeration for a value.
     */
    private final String                   sessionLang;
    
    private final Locale                   languageLocale;
    
    private       String                   trueDisplayValue;
    
    private       String                   falseDisplayValue;
    
    private       String                   unknownDisplayValue;
    
    private       String                   uncertainDisplayValue;
    
    /**
     * Word written between a temporal value and the date it starts on, read from the
     * "temporal-from" string.
     */
    private       String                   temporalSeparator;
    
    private       DoublePrecisionFormatter currencyOutputFormat;
    
    private       DoublePrecisionFormatter numberOutputFormat;
    
    /**
     * Plain number format used for attributes marked to display unformatted, both when formatting
     * and as a last-resort parse pattern.
     */
    private       DoublePrecisionFormatter unformattedNumberFormat;
    
    private       YearMonthDayFormatter    dateOutputFormat;
    
    private       DateTimeFormatter        datetimeOutputFormat;
    
    private       TimeFormatter            timeOutputFormat;
    
    /**
     * Each input list is tried front to back by parse, so list order is parse priority and the
     * first pattern that accepts the text wins.
     */
    private       List<YearMonthDayFormatter> inputDateFormats           = new ArrayList<YearMonthDayFormatter>();
    
    private       List<DoublePrecisionFormatter> inputCurrencyFormats       = new ArrayList<DoublePrecisionFormatter>();
    
    private       List<DoublePrecisionFormatter> inputNumberFormats         = new ArrayList<DoublePrecisionFormatter>();
    
    private       List<DateTimeFormatter>  inputDatetimeFormats       = new ArrayList<DateTimeFormatter>();
    
    private       List<TimeFormatter>      inputTimeFormats           = new ArrayList<TimeFormatter>();
    
    public DefaultFormatter(Rulebase rb, String language) {
        sessionLang = language;
        
        // The tag is split at its last hyphen, so "en-US" gives language "en" and region "US", and
        // "zh-Hant-TW" gives "zh-Hant" and "TW"; a tag with no hyphen makes substring throw.
        String languageCode = language.substring(0, language.lastIndexOf("-"));
        String regionCode = language.substring(language.lastIndexOf("-") + 1);
        languageLocale = new Locale(languageCode, regionCode);
        
        FormatterConfiguration config = rb.getFormatterConfig();
        HashMap<String, String> localeStrings = config.getFormatterStrings(sessionLang);
        // Number, currency and time formatters use the rulebase's region locale, while date and
        // datetime formatters use the language locale built above.
        Locale regionLocale = rb.getRegionLocale();
        trueDisplayValue = localeStrings.get("true-val");
        falseDisplayValue = localeStrings.get("false-val");
        unknownDisplayValue = localeStrings.get("unknown-val");
        uncertainDisplayValue = localeStrings.get("uncertain-val");
        temporalSeparator = localeStrings.get("temporal-from");
        // Number and currency prototypes share the configured decimal separator; the currency one
        // also gets the monetary separator and currency symbol.
        DecimalFormatSymbols numProto = new DecimalFormatSymbols(regionLocale);
        numProto.setDecimalSeparator(config.getDecimalSeparator());
        DecimalFormatSymbols curProto = new DecimalFormatSymbols(regionLocale);
        curProto.setDecimalSeparator(config.getDecimalSeparator());
        curProto.setMonetaryDecimalSeparator(config.getDecimalSeparator());
        curProto.setCurrencySymbol(config.getCurrencySymbol());
        
        // one set of format symbols per configured grouping separator
        char[] groupingSeparators = config.getGroupingSeparators();
        DecimalFormatSymbols[] currencySymbols = new DecimalFormatSymbols[groupingSeparators.length];
        DecimalFormatSymbols[] numberSymbols = new DecimalFormatSymbols[groupingSeparators.length];
        // Each grouping separator gets its own clone of both prototypes, so the prototypes stay
        // unchanged for the no-separator case and for the unformatted number format.
        for (int i = 0; i < groupingSeparators.length; i++) {
            char separator = groupingSeparators[i];
            DecimalFormatSymbols numSymbol = (DecimalFormatSymbols) numProto.clone();
            numSymbol.setGroupingSeparator(separator);
            numberSymbols[i] = numSymbol;
            DecimalFormatSymbols curSymbol = (DecimalFormatSymbols) curProto.clone();
            curSymbol.setGroupingSeparator(separator);
            currencySymbols[i] = curSymbol;
        }
        
        boolean useGroupingSymbols = true;
        // With no separators, a single prototype set takes their place and grouping is turned off,
        // so index 0 below always exists.
        if (groupingSeparators.length == 0) {
            // provide default formatter
            currencySymbols = new DecimalFormatSymbols[] {curProto};
            numberSymbols = new DecimalFormatSymbols[] {numProto};
            useGroupingSymbols = false;
        }
        // Output patterns get the currency placeholder added when they lack one; see
        // addCurrencyMarker.
        String curFormatWithMarker = addCurrencyMarker(config.getCurrencyOutputFormat(), config.getCurrencySymbol());
        // Output uses only the first separator's symbols; the other separators are only accepted
        // on input.
        currencyOutputFormat = new DoublePrecisionFormatter(curFormatWithMarker, currencySymbols[0], useGroupingSymbols);
        numberOutputFormat = new DoublePrecisionFormatter(config.getNumberOutputFormat(), numberSymbols[0], useGroupingSymbols);
        // At most 15 fraction digits, no grouping, and the region prototype with the configured
        // decimal separator.
        unformattedNumberFormat = new DoublePrecisionFormatter("###0.###############", numProto, false);
        
        // For each pattern, every separator variant is added, and if a placeholder had to be
        // added, the marked variant follows the plain one; 2 patterns that both change, with 2
        // separators, give 8 formatters before the output format.
        for (String pattern : config.getCurrencyInputFormats()) {
            String pWithSymbol = addCurrencyMarker(pattern, config.getCurrencySymbol());
            boolean changed = !pattern.equals(pWithSymbol);
            for (int i = 0; i < currencySymbols.length; i++) {
                inputCurrencyFormats.add(new DoublePrecisionFormatter(pattern, currencySymbols[i], useGroupingSymbols));
                if (changed) {
                    inputCurrencyFormats.add(new DoublePrecisionFormatter(pWithSymbol, currencySymbols[i], useGroupingSymbols));
                }
            }
        }
        // The output format goes last, so text that was displayed by this formatter can still be
        // parsed back.
        inputCurrencyFormats.add(currencyOutputFormat);
        
        for (String pattern : config.getNumberInputFormats()) {
            for (int i = 0; i < numberSymbols.length; i++) {
                inputNumberFormats.add(new DoublePrecisionFormatter(pattern, numberSymbols[i], useGroupingSymbols));
            }
        }
        inputNumberFormats.add(numberOutputFormat);
        
        // Datetime formatters parse and print in the rulebase's time zone.
        TimeZone datetimeZone = rb.getTimeZone();
        for (String format : config.getDatetimeInputFormats()) {
            inputDatetimeFormats.add(new DateTimeFormatter(format, datetimeZone, languageLocale));
        }
        datetimeOutputFormat = new DateTimeFormatter(config.getDateTimeOutputFormat(), datetimeZone, languageLocale);
        inputDatetimeFormats.add(datetimeOutputFormat);
        
        for (String format : config.getDateInputFormats()) {
            inputDateFormats.add(new YearMonthDayFormatter(format, languageLocale));
        }
        dateOutputFormat = new YearMonthDayFormatter(config.getDateOutputFormat(), languageLocale);
        inputDateFormats.add(dateOutputFormat);
        
        for (String format : config.getTimeInputFormats()) {
            inputTimeFormats.add(new TimeFormatter(format, regionLocale));
        }
        timeOutputFormat = new TimeFormatter(config.getTimeOutputFormat(), regionLocale);
        inputTimeFormats.add(timeOutputFormat);
    }
    
    public Locale getLanguageLocale() {
        return languageLocale;
    }
    
    /**
     * Builds the locale from the configuration's region tag, split at the last hyphen as in the
     * constructor, without needing a rulebase.
     */
    public static Locale getRegionLocale(FormatterConfiguration config) {
        String region = config.getRegion();
        String languageCode = region.substring(0, region.lastIndexOf("-"));
        String regionCode = region.substring(region.lastIndexOf("-") + 1);
        return new Locale(languageCode, regionCode);
    }
    
    /**
     * Repeats the constructor's currency output setup for callers that have only a configuration:
     * first grouping separator, or grouping off when none are configured.
     */
    public static DoublePrecisionFormatter getCurrencyOutputFormatter(FormatterConfiguration config) {
        Locale regionLocale = getRegionLocale(config);
        DecimalFormatSymbols curProto = new DecimalFormatSymbols(regionLocale);
        curProto.setDecimalSeparator(config.getDecimalSeparator());
        curProto.setMonetaryDecimalSeparator(config.getDecimalSeparator());
        curProto.setCurrencySymbol(config.getCurrencySymbol());
        
        char[] groupingSeparators = config.getGroupingSeparators();
        String curFormatWithMarker = addCurrencyMarker(config.getCurrencyOutputFormat(), config.getCurrencySymbol());
        if (groupingSeparators.length > 0) {
            // provide first separator for use
            curProto.setGroupingSeparator(groupingSeparators[0]);
            return new DoublePrecisionFormatter(curFormatWithMarker, curProto, true);
        } else {
            // no group separators, so don't bother using them
            return new DoublePrecisionFormatter(curFormatWithMarker, curProto, false);
        }
    }
    
    /**
     * Same as the currency helper but for formatted numbers: no currency symbol or monetary
     * separator is set.
     */
    public static DoublePrecisionFormatter getFormattedNumberOutputFormatter(FormatterConfiguration config) {
        Locale regionLocale = getRegionLocale(config);
        DecimalFormatSymbols numProto = new DecimalFormatSymbols(regionLocale);
        numProto.setDecimalSeparator(config.getDecimalSeparator());
        
        char[] groupingSeparators = config.getGroupingSeparators();
        if (groupingSeparators.length > 0) {
            // provide first separator for use
            numProto.setGroupingSeparator(groupingSeparators[0]);
            return new DoublePrecisionFormatter(config.getNumberOutputFormat(), numProto, true);
        } else {
            // no group separators, so don't bother using them
            return new DoublePrecisionFormatter(config.getNumberOutputFormat(), numProto, false);
        }
    }
    
    public static YearMonthDayFormatter getDateOutputFormatter(FormatterConfiguration config) {
        // Uses the first configured language, not a session language, so the result can differ
        // from a session's own date output format.
        String language = config.getLanguages().get(0);
        String languageCode = language.substring(0, language.lastIndexOf("-"));
        String regionCode = language.substring(language.lastIndexOf("-") + 1);
        Locale languageLocale = new Locale(languageCode, regionCode);
        return new YearMonthDayFormatter(config.getDateOutputFormat(), languageLocale);
    }
    
    public static DateTimeFormatter getDateTimeOutputFormatter(FormatterConfiguration config) {
        String language = config.getLanguages().get(0);
        String languageCode = language.substring(0, language.lastIndexOf("-"));
        String regionCode = language.substring(language.lastIndexOf("-") + 1);
        Locale languageLocale = new Locale(languageCode, regionCode);
        // The time zone comes from the configuration's zone id; TimeZone.getTimeZone falls back to
        // GMT for an id it does not recognise.
        return new DateTimeFormatter(config.getDateTimeOutputFormat(), TimeZone.getTimeZone(config.getTimeZone()), languageLocale);
    }
    
    public DoublePrecisionFormatter getCurrencyOutputFormat() {
        return currencyOutputFormat;
    }
    
    public DoublePrecisionFormatter getNumberOutputFormat() {
        return numberOutputFormat;
    }
    
    public DoublePrecisionFormatter getUnformattedNumberFormat() {
        return unformattedNumberFormat;
    }
    
    public YearMonthDayFormatter getDateOutputFormat() {
        return dateOutputFormat;
    }
    
    public DateTimeFormatter getDatetimeOutputFormat() {
        return datetimeOutputFormat;
    }
    
    public TimeFormatter getTimeOutputFormat() {
        return timeOutputFormat;
    }
    
    @Override
    public String format(byte type, Object value, Attribute attr, EntityInstance instance) {
        // A missing value shows as the configured "unknown-val" text whatever the type.
        if (value == null) {
            return unknownDisplayValue;
        } else if (value instanceof TemporalValue) {
            TemporalValue tv = (TemporalValue) value;
            int count = tv.size();
            // The capacity is only a size hint of ten characters per entry.
            StringBuffer formattedBuffer = new StringBuffer(10 * count);

            formattedBuffer.append('{');
            // The output reads "{v0, v1 from d1, v2 from d2}", where the word comes from
            // "temporal-from". Every value, the first included, is formatted with the attribute
            // and instance. Each change date is formatted as a DATE.
            formattedBuffer.append(format(type, tv.getValue(0), attr, instance));
            for (int i = 1; i < count; ++i) {
                // Dates are formatted recursively with AttributeType.DATE and no attribute, so
                // they use the date output format regardless of the attribute's own type.
                formattedBuffer.append(", ").append(format(type, tv.getValue(i), attr, instance)).append(' ').append(temporalSeparator).append(' ').append(format(AttributeType.DATE, tv.getDate(i), null, null));
            }
            formattedBuffer.append('}');
                
            return formattedBuffer.toString();
        } else if (attr != null && attr.hasEnumeration()) {
            AttributeEnumeration enumeration;
            
            // With an instance, the instance's own enumeration is used and its display name has
            // substitutions applied for that instance; without one, the session language's
            // enumeration is used as is.
            if (instance != null) {
                enumeration = attr.getEnumeration(instance);
            } else {
                enumeration = attr.getEnumeration(this.sessionLang);
            }
            EnumValue v = enumeration.getValue(value);
            if (v != null) {
                return instance != null ? SubstitutionUtils.getSubstitutedText(v.getDisplayName(), instance) : v.getDisplayName();
            } else {
                // A value not found in the enumeration shows as the uncertain text rather than
                // failing.
                return uncertainDisplayValue;
            }
        } else if (value == Uncertain.INSTANCE) {
            return uncertainDisplayValue;
        } else if ((type & 1) != 0) {
            // Any value that is not Boolean.TRUE, including a non-Boolean object, shows as the
            // false text.
            return Boolean.TRUE.equals(value) ? trueDisplayValue : falseDisplayValue;
        } else if ((type & 8) != 0) {
            // The casts assume the value's class matches the type; a mismatch throws
            // ClassCastException.
            return currencyOutputFormat.format((Double) value);
        } else if ((type & 4) != 0) {
            // Only the attribute's display-unformatted flag switches numbers to the plain format;
            // currency ignores it.
            if (attr != null && attr.isDisplayUnformatted()) {
                return unformattedNumberFormat.format((Double) value);
            } else {
                return numberOutputFormat.format((Double) value);
            }
        } else if ((type & 0x10) != 0) {
            return dateOutputFormat.format((YearMonthDay) value);
        } else if ((type & 0x40) != 0) {
            return datetimeOutputFormat.format((Date) value);
        } else if ((type & 2) != 0) {
            return value.toString();
        } else if ((type & ~0x7f) != 0) {
            // the time type uses the sign bit of the type byte
            return timeOutputFormat.format((TimeOfDay) value);
        }
        // A type of zero, or one whose only set bit is 0x20, reaches here.
        throw new IllegalArgumentException("Can't format attribute of type: " + type);
    }
    
    @Override
    public Object parse(byte type, String value, Attribute attr) {
        // Text is returned exactly as given, before trimming, so surrounding spaces are kept only
        // for this type.
        if (type == AttributeType.TEXT) {
            return value;
        }

        String normVal = value.trim();
        // Blank input after trimming means uncertain rather than a parse error, for every non-text
        // type.
        if (normVal.length() == 0) {
            return Uncertain.INSTANCE;
        }
        
        List<DoublePrecisionFormatter> inputFormats;
        switch (type) {
            case AttributeType.BOOLEAN:
                // Accepts "true" or "false" in any letter case, or the configured display text
                // matched exactly after trimming.
                if (normVal.toLowerCase().equals("true") || (normVal.equals(trueDisplayValue))) {
                    return Boolean.TRUE;
                } else if (normVal.toLowerCase().equals("false") || (normVal.equals(falseDisplayValue))) {
                    return Boolean.FALSE;
                }
                break;
                
            case AttributeType.NUMBER:
                if (attr != null && attr.isDisplayUnformatted()) {
                    // The shared list is copied before the plain format is appended, so the field
                    // is not changed by a call.
                    inputFormats = new ArrayList<DoublePrecisionFormatter>(inputNumberFormats);
                    inputFormats.add(unformattedNumberFormat);
                } else {
                    inputFormats = inputNumberFormats;
                }

                for (DoublePrecisionFormatter f : inputFormats) {
                    try {
                        // The first formatter that does not throw decides the result; an
                        // IllegalArgumentException just moves on to the next pattern.
                        return f.parse(normVal);
                    } catch (IllegalArgumentException ex) {
                    }
                }
                break;
                
            case AttributeType.CURRENCY:
                for (DoublePrecisionFormatter f : inputCurrencyFormats) {
                    try {
                        return f.parse(normVal);
                    } catch (IllegalArgumentException ex) {
                    }
                }
                break;
                
            case AttributeType.DATE: {
                boolean dateNotExist = false;
                for (YearMonthDayFormatter f : inputDateFormats) {
                    try {
                        return f.parse(normVal);
                    } catch (IllegalArgumentException ex) {
                        // Records that some pattern raised InvalidYearMonthDayException, which is
                        // kept apart from an ordinary mismatch.
                        if (ex instanceof InvalidYearMonthDayException) {
                            dateNotExist = true;
                        }
                    }
                }
                // When no pattern succeeded but one raised that exception, the caller gets
                // InvalidYearMonthDayException for the trimmed text instead of the generic error
                // below.
                if(dateNotExist) { throw new InvalidYearMonthDayException(normVal);}
                break;
            }
            case AttributeType.TIME_OF_DAY:
                for (TimeFormatter f : inputTimeFormats) {
                    try {
                        return f.parse(normVal);
                    } catch (IllegalArgumentException ex) {
                    }
                }
                break;
                
            case AttributeType.DATETIME:
                for (DateTimeFormatter f : inputDatetimeFormats) {
                    try {
                        return f.parse(normVal);
                    } catch (IllegalArgumentException ex) {
                        // A DateNotInTimeZoneException stops the search at once, so later patterns
                        // are not tried.
                        if (ex instanceof DateNotInTimeZoneException) {
                            throw ex;
                        } else {
                            continue;
                        }
                    }
                }
                break;

            default:
                // Only the types listed in this switch can be parsed; any other value is rejected
                // here, before any pattern is tried.
                throw new IllegalArgumentException("Invalid Haley type: " + type);
        }

        // The message quotes the untrimmed input.
        throw new IllegalArgumentException("could not parse value '" + value + "' as a " + AttributeType.toString(type));
    }
    
    private static String addCurrencyMarker(String decimalFomratPattern, String currencySymbol) {
        if (decimalFomratPattern.indexOf('\u00a4') == -1 && decimalFomratPattern.indexOf(';') == -1 && decimalFomratPattern.indexOf(currencySymbol) == -1) {
            decimalFomratPattern = '\u00a4' + decimalFomratPattern;
        }
        return decimalFomratPattern;
    }
}
