package com.oracle.determinations.web.util;

import com.oracle.determinations.util.text.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Transfer class to hold the CORS whitelist. If it is a wildcard, the class should return \*
 * In this case the allow origin header will be set to that value
 * Object is final because it should not be changed
 */
public final class CORSWhiteListHandler {

    private final boolean corsWildcard;
    private final String[] whitelistURLs;

    private static final String[] EMPTY_WHITELIST = new String[0];

    /**
     * Constructs the handler with the supplied cors origin whitelist. The '*' represents a wildcard.
     *
     * @param whitelist the list of allowed CORS request origin domains
     */
    public CORSWhiteListHandler(final String[] whitelist) {
        whitelistURLs = whitelist;
        // Wildcard only when the array is exactly ["*"]; a "*" among other entries is kept and
        // compared literally. The array is held as passed in and returned by getWhiteListArray.
        corsWildcard = (whitelist.length == 1 && whitelist[0].equals("*"));
    }

    /**
     * Constructs this object using a String as the whitelist. If this is a wildcard,
     * then this will return '*'
     *
     * @param whitelist the whitelist, supplied as a string
     */
    public CORSWhiteListHandler(final String whitelist) {
        boolean wildcard = false;
        if (whitelist == null || whitelist.trim().length() == 0) {
            whitelistURLs = EMPTY_WHITELIST;
        } else {
            final List<String> list = new ArrayList<>();
            // Entries may be separated by semicolons, commas, spaces or tabs. For example, "a.com;
            // b.com,*" yields ["a.com", "b.com"] with wildcard on.
            final StringTokenizer tok = new StringTokenizer(whitelist, ";, \t");
            while (tok.hasMoreTokens()) {
                final String url = tok.nextToken().trim();
                // Here "*" turns on the wildcard wherever it appears and is left out of the list,
                // unlike the array constructor.
                if ("*".equals(url)) {
                    wildcard = true;
                    continue;
                }
                if (url.length() > 0) {
                    list.add(url);
                }
            }
            whitelistURLs = list.toArray(EMPTY_WHITELIST);
        }
        corsWildcard = wildcard;
    }

    /**
     * Method to determine if this class represents a wildcard white list.
     * The class will respond with "*" for any origin.
     *
     * @return whether this white list represents a wild card origin or not.
     */
    public boolean isCORSWildCard() {
        return corsWildcard;
    }

    /**
     * Method to return the whitelist as a String[] object.
     *
     * @return the whitelist of origins as a String array
     */
    public String[] getWhiteListArray() {
        return whitelistURLs;
    }

    /**
     * Returns true if the supplied origin is on the whitelist.
     *
     * @param origin to check
     * @return true if the origin is in the whitelist
     * @throws IllegalArgumentException if that origin is missing or null
     */
    public boolean whitelistMatch(final String origin) throws IllegalArgumentException {
        // Checked before the wildcard, so even a wildcard list rejects a null or empty origin.
        if (StringUtils.isEmpty(origin)) {
            throw new IllegalArgumentException("Cannot match empty or null origin");
        }
        if (corsWildcard) {
            return true;
        }
        for (final String url : whitelistURLs) {
            // Exact, case-sensitive comparison with no normalisation of scheme, port or trailing
            // slash.
            if (url.equals(origin)) {
                return true;
            }
        }
        return false;
    }

}
