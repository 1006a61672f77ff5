package com.oracle.determinations.util;

/**
 * Small string helpers for text files: blank checks, padding and CSV fields.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * True for null, the empty string and strings of white space only.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Pads the string on the left with the pad character up to the given length; a longer string
     * is returned as it is. For example ("7", '0', 3) gives "007".
     */
    public static String padString(String s, char pad, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = s.length(); i < length; i++) {
            sb.append(pad);
        }
        return sb.append(s).toString();
    }

    /**
     * Formats a value as a CSV field: a value holding the delimiter, a double quote, a line break
     * or leading or trailing spaces is enclosed in double quotes, with its quotes doubled. A null
     * gives an empty field.
     */
    public static String toCSVField(String value, char delimiter) {
        if (value == null) {
            return "";
        }
        boolean quote = value.indexOf(delimiter) >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0
                || value.indexOf('\r') >= 0
                || (!value.isEmpty() && (value.charAt(0) == ' ' || value.charAt(value.length() - 1) == ' '));
        if (!quote) {
            return value;
        }
        return '"' + value.replace("\"", "\"\"") + '"';
    }

    public static String toCSVField(Object value, char delimiter) {
        return toCSVField(value == null ? null : value.toString(), delimiter);
    }
}
