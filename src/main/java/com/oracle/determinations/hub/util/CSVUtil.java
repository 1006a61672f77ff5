/*
 * Turns values into CSV fields and joins them into one row. Each value becomes a string, its
 * double quotes are doubled, and it is wrapped in double quotes when it holds a quote, the
 * separator, a carriage return or a line feed. A null value becomes an empty field.
 */
package com.oracle.determinations.hub.util;

/**
 * Utility class for generating CSV content
 */
public final class CSVUtil {
	
	public static final char DELIMITER = '"';
	public static final char DEFAULT_SEPARATOR = ',';
	public static final String DEFAULT_LINE_SEPARATOR = "\r\n";

	/**
	 * Quotes the value if it contains a quote, the separator or a line break
	 * @param value
	 * @param separator
	 * @return
	 */
	public static final String formatValue(String value, char separator){
		if(value ==  null) return "";
		String tmpValue = value;
		// The check runs on the raw input before any doubling, so quoting depends only on what the
		// caller passed.
		boolean delimit = tmpValue.indexOf(DELIMITER) >= 0 ||
				tmpValue.indexOf(separator) >= 0 ||
				tmpValue.indexOf('\r') >= 0 ||
				tmpValue.indexOf('\n') >= 0;
		// A quote inside the value always forces wrapping as well, so a"b with separator ','
		// becomes "a""b".
		tmpValue = tmpValue.replace(String.valueOf(DELIMITER), String.valueOf(DELIMITER) + String.valueOf(DELIMITER));
		if(delimit){
			tmpValue = String.valueOf(DELIMITER) + tmpValue + String.valueOf(DELIMITER);
		}
		return tmpValue;
	}
	
	public static final String formatValue(int value, char separator){
		return formatValue(String.valueOf(value), separator);
	}
	
	public static final String formatValue(boolean value, char separator){
		return formatValue(String.valueOf(value), separator);
	}

	public static final String formatValue(Object value, char separator){
		return value!=null?formatValue(value.toString(), separator):"";
	}
	
	/**
	 * The separator goes before every value but the first, so three values give two separators. An
	 * empty array gives an empty string, and null elements give empty fields.
	 */
	public static final String formatValues(Object[] values, char separator){
		StringBuilder b = new StringBuilder();
		boolean first = true;
		for(Object nextValue : values){
			if(!first) b.append(separator);
			first = false;
			b.append(formatValue(nextValue, separator));
		}
		return b.toString();
	}

	public static final String formatValues(Object[] values){
		return formatValues(values, DEFAULT_SEPARATOR);
	}
}
