package com.oracle.determinations.interview.util;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.text.DateNotInTimeZoneException;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.util.text.DoublePrecisionFormatter;

import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class StringUtils {

    /**
     * Private constructor to prevent instantiation of utility class
     */
    private StringUtils() { } 
    
    /** String used to represent an "unknown" value in the StringUtils.parse method. */
    public static final String UNKNOWN = "###unknown###";
    
    /** String used to represent an "uncertain" value in the StringUtils.parse method. */
    public static final String UNCERTAIN = "###uncertain###";
    
    /** The String value of "true" */
    public static final String TRUE = "true";
    
    /** The String value of "false" */
    public static final String FALSE = "false";
    
    /** The format to use for scalar values. */
    public static final String DECIMAL_FORMAT = "0.#####################";
    
    /**
     * Parses the given value as the specified type. 
     * Possible values include
     * StringUtils#UNKNOWN -- returns null
     * StringUtils#UNCERTAIN -- returns Uncertain.INSTANCE
     * Valid non null values for a given type will return the Java equivalent value for the type.
     * 
     * For example, parsing the "2017-01-01T00:00:00" value for the date-time type will
     * return a java.util.Date value.
     * 
     * @param type
     * @param value
     * @param tz
     * @return
     */
    public static Object parse(byte type, String value, TimeZone tz) {
        // The unknown and uncertain markers are checked before the type, so they are accepted for
        // every type code, even an invalid one. value must not be null.
        if (value.equals(UNKNOWN)) {
            return null;
        }
        
        if (value.equals(UNCERTAIN)) {
            return Uncertain.INSTANCE;
        }
        
        switch (type) {
            case AttributeType.NUMBER:
            case AttributeType.CURRENCY:
                try {
                    // Both numeric codes parse the same way. Any failure becomes an
                    // IllegalArgumentException naming the value.
                    return DoublePrecisionFormatter.CANONICAL_ROUNDED.parse(value);
                } catch (Exception ex) {
                    throw new IllegalArgumentException("Cannot parse value as a number: " + value);
                }

            case AttributeType.DATE:
                try {
                    return YearMonthDay.fromString(value); 
                } catch (Exception ex) {
                    throw new IllegalArgumentException("Cannot parse value as a date: " + value);
                }
                
            case AttributeType.TIME_OF_DAY:
                // Not wrapped, so exceptions from TimeOfDay.parse reach the caller unchanged.
                return TimeOfDay.parse(value);

            case AttributeType.DATETIME:
                try {
                    return DateTimeFormatter.parseDefault(tz, value);
                }
                catch (IllegalArgumentException ex) {
                    // Only a date-time that does not exist in tz is downgraded to uncertain, with
                    // a logged warning. Other IllegalArgumentExceptions are rethrown as they are.
                    if (ex instanceof DateNotInTimeZoneException) {
                        // Date not valid in the time zone. Output "warning"
                        // and return "uncertain"
                        
                        String warningMsg = "Date time value '" + value + "' does not exist in timezone '" 
                                + tz.getID() + "'. Setting value to 'uncertain'.";
                        
                        Logger logger = LogManager.getLogger(StringUtils.class);
                        logger.warn(warningMsg);
                        
                        return Uncertain.INSTANCE;
                    }
                    else {
                        throw ex;
                    }
                }

            case AttributeType.BOOLEAN:
                // Case-insensitive, so "TRUE" and "False" are accepted. Anything else, including
                // an empty string, throws.
                if (value.toLowerCase().equals(TRUE)) {
                    return Boolean.TRUE;
                } else if (value.toLowerCase().equals(FALSE)) {
                    return Boolean.FALSE;
                } else {
                    throw new IllegalArgumentException("Cannot parse value as a boolean: " + value);
                }
                
            case AttributeType.TEXT:
                // Text is returned as given, without trimming.
                return value;
                
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }        
    }
    
}
