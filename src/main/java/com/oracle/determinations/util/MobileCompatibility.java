package com.oracle.determinations.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;

/**
 * Helpers written so they also run on the mobile client's Java, which lacks some JDK conveniences.
 */
public final class MobileCompatibility {

    private MobileCompatibility() {
    }

    /**
     * The file a "file:" URL points at.
     */
    public static File fileFromURL(URL url) throws URISyntaxException {
        return new File(url.toURI());
    }

    /**
     * "[a, b, c]" for an array, "null" for null.
     */
    public static String arrayToString(Object[] array) {
        return Arrays.toString(array);
    }
}
