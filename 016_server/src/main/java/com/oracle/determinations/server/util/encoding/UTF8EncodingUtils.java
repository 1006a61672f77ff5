/*
 * Encodes or decodes a slash-separated path one segment at a time with URLUTF8Encoder, so the
 * separating slashes stay literal. Both methods keep a leading slash, rejoin the segments with
 * '/', and keep a trailing slash only when the input had one; makeAbsoluteEncodedURL prepends a
 * base URL to the encoded path.
 */
package com.oracle.determinations.server.util.encoding;

import com.w3c.encoding.URLUTF8Encoder;

/**
 * Utility class for URL/URI encoding/decoding into UTF-8
 */
public final class UTF8EncodingUtils {

    public static String encodeURI(String uri) {

        String encodedURI = "";
        String[] elements;
        if (uri.startsWith("/")) {
            encodedURI = encodedURI + "/";
            String str = uri.substring(1);
            // An input of just "/" returns "/" at once instead of splitting an empty remainder.
            if(str.length() == 0){
            	return encodedURI;
            }
            elements = str.split("/");
        } else {
            elements = uri.split("/");
        }

        for (String s : elements) {
            encodedURI = encodedURI + URLUTF8Encoder.encode(s) + "/";
        }

        // Every segment gets a '/' appended, so the last one is dropped unless the input ended
        // with '/': "a/b" builds "a/b/" and returns "a/b".
        return uri.endsWith("/") ? encodedURI : encodedURI.substring(0, encodedURI.length() - 1);
    }

    public static String decodeURI(String uri) {
        String decodedURI = "";
        String[] elements;
        if (uri.startsWith("/")) {
            decodedURI = decodedURI + "/";
            String str = uri.substring(1);
            if(str.length() == 0){
            	return decodedURI;
            }
            elements = str.split("/");
        } else {
            elements = uri.split("/");
        }

        for (String s : elements) {
            decodedURI = decodedURI + URLUTF8Encoder.decode(s) +  "/";
        }

        // Trims the appended '/' the same way encodeURI does.
        return uri.endsWith("/") ? decodedURI : decodedURI.substring(0, decodedURI.length() - 1);

    }

    public static String makeAbsoluteEncodedURL(String url, String uri) {
    	return url + encodeURI(uri) + "";
    }

}
