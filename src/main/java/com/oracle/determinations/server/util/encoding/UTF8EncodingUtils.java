package com.oracle.determinations.server.util.encoding;

import com.w3c.encoding.URLUTF8Encoder;

/**
 * Utility methods to do elementwise encoding/ decoding in URL paths.
 */
public final class UTF8EncodingUtils {
    /**
     * Apply elementwise encoding to a path. Note: this uses the old UTF-8 encoding, not the standard.
     *
     * @param uri  Path to encode.
     *
     * @return Encoded path.
     */
    @SuppressWarnings ("deprecation")
    public static String encodeURI(String uri) {
        String encodedURI = "";
        String[] elements;

        // Null is treated as "/" with no elements, so the result is an empty string.
        if (uri == null) {
            elements = new String[0];
            uri = "/";
        } else if (uri.startsWith("/")) {
            encodedURI += "/";
            String str = uri.substring(1);

            if (str.length() == 0) {
                // A bare "/" is returned as "/".
                return encodedURI;
            }
            // split drops trailing empty elements, so a trailing slash is restored from the
            // original at the end. Empty inner elements, as in "a//b", are kept.
            elements = str.split("/");
        } else {
            elements = uri.split("/");
        }

        for (String s: elements) {
            encodedURI += URLUTF8Encoder.encode(s) + "/";
        }

        // Removes the slash the loop adds after the last element unless the input ended with one.
        // For example, "/a b/c" ends without a slash and "/a b/c/" keeps it.
        return uri.endsWith("/") ? encodedURI : encodedURI.substring(0, encodedURI.length() - 1);
    }

    /**
     * Apply elementwise decoding to a path. Note: this used the old UTF-8 encoding, not the standard.
     *
     * @param uri  Path to decode.
     *
     * @return Decoded path.
     */
    @SuppressWarnings ("deprecation")
    public static String decodeURI(String uri) {
        String decodedURI = "";
        String[] elements;

        // Unlike encodeURI, null input is not handled and fails here.
        if (uri.startsWith("/")) {
            decodedURI += "/";
            String str = uri.substring(1);

            if (str.length() == 0) {
                return decodedURI;
            } else {
                elements = str.split("/");
            }
        } else {
            elements = uri.split("/");
        }

        for (String s: elements) {
            decodedURI += URLUTF8Encoder.decode(s) + "/";
        }

        return uri.endsWith("/") ? decodedURI : decodedURI.substring(0, decodedURI.length() - 1);
    }

    /**
     * Appends the elementwise encoded path to a URL. No separator is inserted, so the '/' between
     * url and uri must come from one of them.
     */
    public static String makeAbsoluteEncodedURL(String url, String uri) {
        return url + encodeURI(uri);
    }
}
