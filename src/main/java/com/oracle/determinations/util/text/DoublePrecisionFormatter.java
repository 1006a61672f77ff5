package com.oracle.determinations.util.text;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * <p>
 * Manages the formatting of double-precision numbers. This class is
 * instantiated by passing in a number format pattern as described in the
 * {@link DecimalFormat} class.
 * </p>
 * 
 * <p>
 * Whilst {@link DecimalFormat} supports the arbitrary formatting of any
 * decimal number, it does not know how many digits of a double-precision
 * number are actually significant. This class analyses the pattern before
 * invoking an internal instance of {@link DecimalFormat} and truncates the
 * number of optional fraction digits in the pattern as required.
 * </p>
 * 
 * <p>
 * The number of digits retained depends upon the exponent of the
 * double-precision number. If the exponent is such that fewer digits are
 * available than the number of digits specified in the pattern, the optional
 * ('#') fraction digits of the pattern are removed so that no
 * non-representative digits are output.
 * </p>
 */
public final class DoublePrecisionFormatter {

  /**
   * People outside the US tend to use commas as decimal separators, we don't.
   * Therefore, we format all our values using the US decimal and grouping
   * separators. Each locale is free to format the value directly to their own
   * needs.
   */
  public static final DoublePrecisionFormatter ISO_FORMATTER = new DoublePrecisionFormatter("0.0########################", new DecimalFormatSymbols(Locale.US));

  /**
   * Reads and writes numbers in their canonical text (US symbols, no grouping, as in JSON or XML
   * data) with at most ten decimal places.
   */
  public static final DoublePrecisionFormatter CANONICAL_ROUNDED = new DoublePrecisionFormatter("0.##########", new DecimalFormatSymbols(Locale.US), false, 10);

  private final String pattern;

  private final DecimalFormatSymbols symbols;

  /**
   * <p>
   * Specifies whether or not the current locale expects the grouping separator
   * to be included in the formatted/parsed value. The grouping separator
   * specifies where one may add commas to format 1000 as 1,000. When using
   * German locale, which use comma as the decimal separator, using parsing the
   * grouping separator as well would create even more confusion.
   * </p>
   */
  private final boolean useGroupingSeparators;

  private final int maxDecimalPlaces;

  /**
   * Construct a formatter, specifying the pattern and the decimal symbols.
   * 
   * @param pattern the format pattern
   * @param symbols the decimal symbols
   */
  public DoublePrecisionFormatter(String pattern, DecimalFormatSymbols symbols) {
    // 9999 never limits the result: 12 minus the exponent is at most 336, reached for the smallest
    // positive double (about 4.9e-324, exponent -324).
    this(pattern, symbols, true, 9999);
  }

  /**
   * Construct a formatter, specifying the pattern and the decimal symbols.
   * 
   * @param pattern the format pattern
   * @param symbols the decimal symbols
   * @param useGroupingSeparators specifies whether or not the current locale
   *          expects the grouping separator to be included in the
   *          formatted/parsed value.
   */
  public DoublePrecisionFormatter(String pattern, DecimalFormatSymbols symbols, boolean useGroupingSeparators) {
    this(pattern, symbols, useGroupingSeparators, 9999);
  }

  /**
   * Construct a formatter, specifying the pattern and the decimal symbols.
   * 
   * @param pattern the format pattern
   * @param symbols the decimal symbols
   * @param useGroupingSeparators specifies whether or not the current locale
   *          expects the grouping separator to be included in the
   *          formatted/parsed value.
   * @param maxDecimalPlaces the maximum number of fraction digits output
   */
  public DoublePrecisionFormatter(String pattern, DecimalFormatSymbols symbols, boolean useGroupingSeparators, int maxDecimalPlaces) {

    this.pattern = pattern;
    this.symbols = symbols;
    this.useGroupingSeparators = useGroupingSeparators;
    this.maxDecimalPlaces = maxDecimalPlaces;

  }

  /**
   * Gets the formatting pattern.
   * 
   * @return The formatting pattern.
   */
  public String getPattern() {
    return pattern;
  }

  /**
   * Format a number according to the pattern. The pattern may be amended
   * internally to drop fraction digits beyond the available precision.
   * 
   * @param value The value to be formatted.
   * @return The formatted string
   */
  public String format(Double value) {
    try {
      // A null value fails when unboxed for clampPattern and, like an invalid pattern, is reported
      // as an IllegalArgumentException.
      String clampedPattern = clampPattern(value);
      // The pattern can differ per value, so a new DecimalFormat is built on every call rather
      // than kept on the instance.
      DecimalFormat f = new DecimalFormat(clampedPattern, symbols);
      f.setGroupingUsed(useGroupingSeparators);
      return f.format(value);
    } catch (Exception ex) {
      throw new IllegalArgumentException("can not format value: " + ex.getMessage());
    }
  }

  /**
   * Parse a number according to the pattern.
   * 
   * @param value The string representation to be parsed.
   * @return The double value.
   * @throws IllegalArgumentException if the value can not be parsed.
   */
  public Double parse(String value) {
    return parse(pattern, symbols, value, useGroupingSeparators);
  }

  /**
   * Dividing a natural log by this gives the base-10 log used to find the decimal exponent.
   */
  private static final double ln10 = Math.log(10D);

  /**
   * Reduce the number of optional fraction digits in the pattern so that no
   * more digits are output than the precision of the double allows, and no
   * more than the maximum number of decimal places.
   * 
   * @param value The value to be formatted
   * @return The amended pattern used when formatting.
   */
  private String clampPattern(double value) {

    // Re-format 0.0 with the specified pattern, requiring no adjustment of the
    // pattern.
    if (value == 0.0) {
      // Math.log(0) is negative infinity, which would cast to Integer.MIN_VALUE and make 12 minus
      // the exponent overflow.
      return pattern;
    }

    // No dot in the pattern, so don't know where the fraction digits start
    // from.
    int dotidx = pattern.indexOf('.');
    if (dotidx < 0) {
      return pattern;
    }

    // Count the digit placeholders in the fraction part of the pattern.
    int desiredFigs = 0;
    for (int idx = dotidx + 1; idx < pattern.length(); ++idx) {
      char ch = pattern.charAt(idx);
      if (ch == '0' || ch == '#') {
        ++desiredFigs;
      }
    }

    // Calculate how many fraction digits is applicable for this number. Take the
    // lowest of the required digits and what is actually available.
    int exponent;
    if (value < 0) {
      exponent = (int) Math.floor(Math.log(-value) / ln10);
    } else {
      exponent = (int) Math.floor(Math.log(value) / ln10);
    }

    // 12 significant digits less the exponent, capped at the maximum decimal places.
    int availableFigs = Math.min(12 - exponent, maxDecimalPlaces);

    // Return the provided pattern as-is if the pattern's fraction digits
    // fit within what is actually available.
    if (desiredFigs <= availableFigs) {
      return pattern;
    }

    // Start truncating the optional digits in the fraction part of the pattern.
    String clampedPattern = pattern;
    boolean anyRemoved = false;
    int lastRemovedIndex = -1;
    // Only '#' is removed, from the right. Mandatory '0' digits stay even beyond the available
    // precision, so the loop may stop with desiredFigs still too high. For "0.0##" and
    // 12345678901.5 (exponent 10, 2 available) one '#' goes, giving "0.0#".
    while (desiredFigs > availableFigs) {
      int idx = clampedPattern.lastIndexOf('#');
      // A '#' at or before the decimal point belongs to the integer part and must never be
      // dropped.
      if (idx <= dotidx) {
        break;
      }
      clampedPattern = clampedPattern.substring(0, idx) + clampedPattern.substring(idx + 1);
      --desiredFigs;
      lastRemovedIndex = idx;
      anyRemoved = true;
    }

    // If all fraction digits have been removed, drop the decimal point as well.
    if (anyRemoved && lastRemovedIndex == dotidx + 1) {
      clampedPattern = clampedPattern.substring(0, dotidx) + clampedPattern.substring(dotidx + 1);
    }

    // Return the formatted pattern.
    return clampedPattern;

  }

  /**
   * Performs the same operation as the instance method of the same name, but
   * uses decimal symbols of the default locale and grouping separators.
   * 
   * @param pattern pattern describing the format of the number.
   * @param value the string to parse.
   * @return The parsed value.
   */
  public static Double parse(String pattern, String value) {
    return parse(pattern, new DecimalFormatSymbols(), value, true);
  }

  /**
   * Parse a value using the specified format based on the given locale.
   * 
   * @param pattern The number format pattern.
   * @param symbols decimal symbols defining the locale for the value format.
   * @param value The string to parse.
   * @param useGroupingSeparators Whether to use grouping separators when parsing the value.
   * @return The parsed value.
   * @throws IllegalArgumentException if the value can not be parsed completely.
   */
  public static Double parse(String pattern, DecimalFormatSymbols symbols, String value, boolean useGroupingSeparators) {
    try {

      DecimalFormat f = new DecimalFormat(pattern, symbols);
      // With grouping off, a grouping separator ends the parse, so "1,000" leaves ",000" unread
      // and is rejected below.
      f.setGroupingUsed(useGroupingSeparators);
      ParsePosition pos = new ParsePosition(0);
      Object parsedValue = f.parseObject(value, pos);
      // parseObject signals failure by returning null, not by throwing.
      if (parsedValue == null) {
        throw new Exception();
      }
      // Text left after the number, other than whitespace, rejects the whole value: "12abc" fails
      // while "12 " is accepted.
      if (value.substring(pos.getIndex(), value.length()).trim().length() != 0) {
        throw new Exception();
      }
      // DecimalFormat may return a Long for whole input, hence the conversion through Number.
      Double val = ((Number) parsedValue).doubleValue();
      return val;

    } catch (Exception ex) {
      throw new IllegalArgumentException("can not parse value '" + value + "'. Expected format:" + pattern);
    }
  }

  /**
   * Upper bound for the scaled value in round; it stops the scaling loop for values whose fraction
   * never becomes exact.
   */
  private static final double MAX_INTEGER = 1e11;

  /**
   * Round away representation noise in the last fraction digit: the value is
   * scaled by powers of ten until it is whole (or reaches MAX_INTEGER),
   * rounded, and scaled back.
   * 
   * @param value The value to be rounded.
   * @return The rounded value as a double precision number.
   */
  public static Double round(Double value) {
    // Unboxing makes a null argument throw NullPointerException here.
    double val = (double) value;
    if (Math.floor(val) == val) {
      // Whole numbers are returned as the same instance, unchanged.
      return value;
    }
    double divisior = 1;
    double valAsExponent = val;
    // For 0.30000000000000004 the loop runs twelve times, until the scaled value passes 1e11. Then
    // floor(value + 0.5) rounds it to a whole number, and dividing by 1e12 yields 0.3.
    while (Math.abs(valAsExponent) < MAX_INTEGER && Math.floor(valAsExponent) != valAsExponent) {
      divisior *= 10;
      valAsExponent *= 10;
    }
    double result = Math.floor(valAsExponent + 0.5) / divisior;
    return result;
  }

}
