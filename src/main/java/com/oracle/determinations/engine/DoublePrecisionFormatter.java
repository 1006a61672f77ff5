package com.oracle.determinations.engine;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Formats and parses doubles through DecimalFormat. A new DecimalFormat is built on every call, so
 * an instance holds only final settings. Formatting trims optional decimal places that a double
 * cannot hold.
 */
public final class DoublePrecisionFormatter {
    /**
     * US symbols make the decimal separator always '.'. The pattern gives one required decimal
     * digit and up to 24 optional ones.
     */
    public final static DoublePrecisionFormatter ISO_FORMATTER = new DoublePrecisionFormatter ("0.0########################",new DecimalFormatSymbols(Locale.US));
    
    private final static double ln10 = Math.log(10);
    
    private final String pattern;
    private final DecimalFormatSymbols symbols;
    private final boolean useGroupingSeparators;
    private final int maxDecimalPlaces;
    
    // Maximum size of a number that's just an integer
    private final static double MAX_INTEGER = 1e11;
    
    public DoublePrecisionFormatter(String pattern, DecimalFormatSymbols symbols) { 
        // 9999 places is far above the 12-digit limit in clampPattern, so only the value's
        // magnitude limits the decimals.
        this(pattern, symbols, true, 9999);
    }
    public DoublePrecisionFormatter(String pattern, DecimalFormatSymbols symbols, boolean useGroupingSeparators) { 
        this(pattern, symbols, useGroupingSeparators, 9999);
    }
    public DoublePrecisionFormatter(String pattern, DecimalFormatSymbols symbols, boolean useGroupingSeparators, int maxDecimalPlaces) { 
        this.pattern=pattern;
        this.symbols=symbols;
        this.useGroupingSeparators = useGroupingSeparators;
        this.maxDecimalPlaces=maxDecimalPlaces;
    }
    
    public String getPattern() {
        return this.pattern;
    }
    
    /**
     * Any failure is rethrown as IllegalArgumentException carrying only the cause's message. This
     * includes a null value failing to unbox for clampPattern.
     */
    public String format(Double value) {
        try {
            String clampedPattern = clampPattern(value);
            DecimalFormat f = new DecimalFormat(clampedPattern, symbols);
            f.setGroupingUsed(useGroupingSeparators);
            return f.format(value);
        } catch (Exception ex) {
            throw new IllegalArgumentException("can not format value: " + ex.getMessage());
        }
    }
    
    public Double parse(String value) {
        return parse(pattern, symbols, value, useGroupingSeparators);
    }

    /**
     * A double only holds a limited number of significant digits, so the optional decimal places of the
     * pattern are clamped based on the number of leading integer digits in the actual value.
     * 
     * @param value the value to be formatted
     * @return the pattern, with surplus optional decimal places removed
     */
    private String clampPattern(double value) {
        if (value == 0) {
            return pattern;
        }
        int dotidx = pattern.indexOf('.');
        if (dotidx < 0) {
            return pattern;
        }
        
        int desiredFigs = 0;
        // Find the number of decimal places in the provided pattern
        for (int idx = dotidx+1 ; idx < pattern.length() ; idx++ ) {
            char ch = pattern.charAt(idx);
            if (ch == '0' || ch == '#') {
                desiredFigs++;
            }
        }
        
        // Decimal exponent of the value's magnitude
        int exponent;
        if (value < 0) {
            // The log of a negative number is NaN, so the magnitude is used. For example, 1234.5
            // and -1234.5 both give exponent 3.
            exponent = (int)Math.floor(Math.log(-value)/ln10);
        } else {
            exponent = (int)Math.floor(Math.log(value)/ln10);
        }
        
        // Example: exponent 3 leaves 12 - 3 = 9 decimal places. A value below 1 has a negative
        // exponent, so it may keep more than 12 places.
        int availableFigs = Math.min(12 - exponent, maxDecimalPlaces);
        if (desiredFigs <= availableFigs) {
            // Don't need to do anything
            return pattern;
        }
        
        // Process the pattern by successively chopping off the right-most digit
        // until we have the desired precision.
        String clampedPattern = pattern;
        boolean anyRemoved = false;
        int lastRemovedIndex = -1;
        while (desiredFigs > availableFigs) {
            // Only optional '#' digits are removed. Required '0' digits stay, so the loop can stop
            // with desiredFigs still above availableFigs.
            int idx = clampedPattern.lastIndexOf('#');
            // A result of -1, or a '#' before the dot, means no optional decimal digit is left to
            // remove.
            if (idx <= dotidx) {
                break;
            }
            clampedPattern = clampedPattern.substring(0, idx) + clampedPattern.substring(idx+1);
            desiredFigs--;
            lastRemovedIndex = idx;
            anyRemoved = true;
        }
        
        if (anyRemoved) {
            // If we removed the character right *after* the dot then we'll need to
            // remove the dot as well
            if (lastRemovedIndex == dotidx+1) {
                // Example: "0.##" clamped to zero places becomes "0." and then "0".
                clampedPattern = clampedPattern.substring(0, dotidx) + clampedPattern.substring(dotidx+1);
            }
        }
        
        return clampedPattern;
    }

    public static Double parse(String pattern, String value) {
        // Uses the symbols of the default locale, with grouping enabled.
        return parse(pattern, new DecimalFormatSymbols(), value, true);
    }
    
    public static Double parse(String pattern, DecimalFormatSymbols symbols, String value, boolean useGroupingSeparators) {
        try {
            DecimalFormat f = new DecimalFormat(pattern, symbols);
            f.setGroupingUsed(useGroupingSeparators);
            
            ParsePosition pos = new ParsePosition(0);
            Object parsedValue = f.parseObject(value, pos);
            
            if (parsedValue == null) {
                throw new Exception();
            }
            // parseObject stops at the first character it cannot use. Anything left other than
            // whitespace rejects the input, so "12abc" fails instead of giving 12.
            if (value.substring(pos.getIndex(),value.length()).trim().length() != 0) {
                throw new Exception();
            }
            Double val = ((Number)parsedValue).doubleValue();
            
            return val;
            
        } catch (Exception ex) {
            // The message names the expected pattern, not the underlying cause.
            throw new IllegalArgumentException("can not parse value '" + value + "'. Expected format:" + pattern);
        }
    }
    
    /**
     * Scales by 10 until the value is an integer or its magnitude reaches 1e11, then rounds half up
     * and scales back. Negative values use the same limit on their magnitude.
     */
    public static Double round(Double value) {
        double val = value.doubleValue();
        if (Math.floor(val) == val) {
            // Its an integer so nothing to do!
            return value;
        }
        
        // Move the number up the necessary number of decimal places
        // until its an integer (of "sufficient" size)
        double divisior = 1;
        double valAsExponent = val;
        while (Math.abs(valAsExponent) < MAX_INTEGER && Math.floor(valAsExponent) != valAsExponent) {
            divisior *= 10;
            valAsExponent *= 10;
        }
        // Adding 0.5 and taking floor rounds halves upward. For example, 2.5 becomes 3 and -2.5
        // becomes -2.
        return (Math.floor(valAsExponent + 0.5) / divisior);
    }
}
