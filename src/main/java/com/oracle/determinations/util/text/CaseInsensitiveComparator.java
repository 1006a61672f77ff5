package com.oracle.determinations.util.text;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders strings ignoring case; strings that differ only in case are then ordered by their
 * characters, so the order is total and consistent with equals. Nulls come first.
 */
public class CaseInsensitiveComparator implements Comparator<String>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        int c = a.compareToIgnoreCase(b);
        return c != 0 ? c : a.compareTo(b);
    }
}
