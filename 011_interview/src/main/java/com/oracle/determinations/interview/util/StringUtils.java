package com.oracle.determinations.interview.util;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.util.HaleyDateFormat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

/**
 * Simple utility methods for performing string formatting of values.
 */
public final class StringUtils {
  
  private StringUtils() { 
    // Nothing to do.
  }

  /** Text value to use for unknown values. */
  public static final String UNKNOWN = "unknown";
  
  /** Text value to use for uncertain values. */
  public static final String UNCERTAIN = "uncertain";
  
  /** Text value to use for boolean true. */
  public static final String TRUE = "true";
  
  /** Text value to use for boolean false. */
  public static final String FALSE = "false";
  
  /** Number format to use for default number representations. */
  public static final String DECIMAL_FORMAT = "0.#####################";
  
  /**
   * US symbols keep '.' as the decimal separator whatever the default locale. The pattern prints
   * no grouping and up to 21 fraction digits, so 1234.5 gives "1234.5" and 3.0 gives "3".
   */
  private static final DecimalFormat dFormatter = 
      new DecimalFormat(DECIMAL_FORMAT, new DecimalFormatSymbols(Locale.US));

  /**
   * Generates a default locale independent representation of the specified value as a string, 
   * taking into account unknown and uncertain. 
   * 
   * @param value The java value to format.
   * @return The formatted value.
   */
  public static String getDefaultFormattedValue(Object value) {
    // Null maps to "unknown", and parse maps "unknown" back to null, so the two round-trip.
    if (value == null) {
      return UNKNOWN;
    }
    else if (value == Uncertain.INSTANCE) {
      return UNCERTAIN;
    }
    else if (value instanceof Boolean) {
      return ((Boolean)value).booleanValue() ? TRUE : FALSE;
    }
    else if (value instanceof Number) {
      synchronized (dFormatter) {
        return dFormatter.format(value);
      }
    }
    else if (value instanceof Date) {
      return HaleyDateFormat.formatDateTime((Date)value);
    }
    return value.toString();
  }
  
  /**
   * Parses the specified string based on the decision engine type and returns the resulting value.
   * 
   * @param type    The decision engine type identifier to use to parse the string data.
   * @param value   The user entered value to parse.
   * @return The parsed Java value.
   * 
   * @throws IllegalArgumentException If the specified string can not be parsed.
   */
  public static Object parse(byte type, String value) {
    // Process special tokens.
    if (value.equals(UNKNOWN)) {
      // The special tokens are checked before the type, so a text value of "unknown" parses to
      // null, not to the string.
      return null;
    }
    else if (value.equals(UNCERTAIN)) {
      return Uncertain.INSTANCE;
    }
    // Parse based on type.
    switch (type) {
      case 4 :
      case 8 :
        // Number.
        try {
          // The same US formatter is used as for output. The result is always a Double, so "3",
          // which parses as a Long, comes back as 3.0.
          Number num;
          synchronized (dFormatter) {
            num = dFormatter.parse(value);
          }
          return new Double(num.doubleValue());
        } 
        catch(Exception ex) {
          // Any parse failure is reported as IllegalArgumentException, as documented for this
          // method.
          throw new IllegalArgumentException("Cannot parse value as a number: " + value);
        }
      case 16 :
        // Date.
        return HaleyDateFormat.parseDate(value);
      case -128 :
        // Time of day.
        return HaleyDateFormat.parseTime(value);
      case 64 :
        // Date and time.
        return HaleyDateFormat.parse(value);
      case 1 :
        // We can't use Boolean.parseBoolean because it returns false by default even if an invalid string was passed in.
        if (value.equals(TRUE)) {
          return Boolean.TRUE;
        }
        else if (value.equals(FALSE)) {
          return Boolean.FALSE;
        }
        else {
          throw new IllegalArgumentException("Cannot parse value as a boolean: " + value);
        }
      case 2 :
        // Text.
        return value;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }
    
}
