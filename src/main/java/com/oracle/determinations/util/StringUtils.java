package com.oracle.determinations.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helper functions.
 */
public class StringUtils {

    /**
     * Splits a string into elements using a simple (non-regex)
     * delimiter and returns the components in an array.
     */
    public static String[] split(String str, String delimiter) {

        List values = new ArrayList();

        int pos = 0;
        // Empty pieces are kept: "a,,b," split on "," gives a, empty, b, empty. If the delimiter
        // is never found, the whole string is the only element.
        int nextPos = str.indexOf(delimiter, pos);

        while (nextPos >= 0) {

            // store the found element
            values.add(str.substring(pos, nextPos));

            // continue from after the delimiter
            pos = nextPos + delimiter.length();
            nextPos = str.indexOf(delimiter, pos);
        }

        // store the last element
        values.add(str.substring(pos));

        String[] valueArray = new String[values.size()];
        values.toArray(valueArray);

        return valueArray;
    }

    /**
     * Returns true if str contains search as a substring.
     */
    public static boolean contains(String str, String search) {
        // An empty search string always matches.
        return str.indexOf(search) >= 0;    
    }

}
