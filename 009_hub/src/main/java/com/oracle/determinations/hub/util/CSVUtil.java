package com.oracle.determinations.hub.util;

/**
 * Utility methods for CSV string manipulation. 
 */
public final class CSVUtil {

  private CSVUtil() {}
  
  // ----------------------------------------------------------------------
  // Constants
  // ----------------------------------------------------------------------
  /**
   * The quotation mark
   */
  public static final char DELIMITER = '"';

  /**
   * The default separator, the standard delimiter character ","
   */
  public static final char DEFAULT_SEPARATOR = ',';
  
  /**
   * The default line separator: windows-style "\r\n"!
   */
  public static final String DEFAULT_LINE_SEPARATOR = "\r\n";
  
  /**
   * Formats a value into being a legal string text unit in a CSV file.
   * <ul>
   * <li>If null, returns "".</li>
   * <li>Makes any " into "".</li>
   * <li>If contains ", the separator or a newline, puts " around.</li>
   * </ul>
   * @param   value
   * @param   separator the separator character in use
   * @return  the formatted value
   */
  public static final String formatValue(String value, char separator) {
    // Null gives an empty field, which is written the same way as an empty string.
    if (null == value) {
      return "";
    }
    
    // The check runs on the original value, before quotes are doubled. A lone carriage return or
    // line feed also forces quoting. For example, a,"b with separator ',' becomes "a,""b".
    boolean quote = value.indexOf("\"") >= 0 || 
                    value.indexOf(separator) >= 0 || 
                    value.indexOf("\r") >= 0 || 
                    value.indexOf("\n") >= 0;
    
    // Replace a quote with two quotes.
    value = value.replace("\"", "\"\"");
    
    // Doubling quotes is only needed when the value is wrapped, and any quote already sets the
    // flag.
    if (quote) {
      value = DELIMITER + value + DELIMITER;
    }
    
    return value;  
  }

  /**
   * Formats a value into being a legal string text unit in a CSV file.
   * <ul>
   * <li>Makes any " into "".</li>
   * <li>If contains ", the separator or a newline, puts " around.</li>
   * </ul>
   * @param   value
   * @param   separator the separator character in use
   * @return  the formatted value
   */
  public static final String formatValue(int value, char separator) {
    // Digits and a minus sign rarely need quoting, but a value is still wrapped if the separator
    // is one of its characters.
    return formatValue(String.valueOf(value), separator);
  }

  /**
   * Formats a value into being a legal string text unit in a CSV file.  
   * <ul>
   * <li>Makes any " into "".</li>
   * <li>If contains ", the separator or a newline, puts " around.</li>
   * </ul>
   * @param   value
   * @param   separator the separator character in use
   * @return  the formatted value
   */
  public static final String formatValue(boolean value, char separator) {
    return formatValue(String.valueOf(value), separator);
  }

  /**
   * Formats a value into being a legal string text unit in a CSV file.
   * <ul>
   * <li>If null, returns "".</li>
   * <li>Makes any " into "".</li>
   * <li>If contains ", the separator or a newline, puts " around.</li>
   * </ul>
   * @param   value
   * @param   separator the separator character in use
   * @return  the formatted value
   */
  public static final String formatValue(Object value, char separator) {
    return null != value ? formatValue(value.toString(), separator) : "";
  }

  /**
   * Formats a set of values into a line of CSV.
   * <ul>
   * <li>A null value becomes "".</li>
   * <li>Makes any " into "".</li>
   * <li>If a value contains ", the separator or a newline, puts " around.</li>
   * </ul>
   * @param   values
   * @param   separator the separator character in use
   * @return  the formatted values
   */
  public static final String formatValues(Object[] values, char separator) {
    StringBuilder b = new StringBuilder();
    // A null array throws NullPointerException here; an empty array gives an empty string.
    boolean first = true;
    for (Object nextValue : values) {
      if (!first) {
        b.append(separator);
      }
      first = false;
      b.append(formatValue(nextValue, separator));
    }
    // No line separator is appended; callers add one, such as DEFAULT_LINE_SEPARATOR, between
    // lines.
    return b.toString();
  }

  /**
   * Formats a set of values into a line of CSV.
   * <ul>
   * <li>A null value becomes "".</li>
   * <li>Makes any " into "".</li>
   * <li>If a value contains ", , or newline, puts " around.</li>
   * </ul>
   * @param   values
   * @return  the formatted values
   */
  public static final String formatValues(Object[] values) {
    return formatValues(values, DEFAULT_SEPARATOR);
  }
}
