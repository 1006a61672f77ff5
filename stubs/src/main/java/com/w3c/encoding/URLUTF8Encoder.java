/*
 * Stand-in for com.w3c.encoding.URLUTF8Encoder (the W3C URL encoder class), which no package
 * registry serves. It hands on to java.net.URLEncoder and java.net.URLDecoder with UTF-8.
 */
package com.w3c.encoding;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class URLUTF8Encoder {

    private URLUTF8Encoder() {
    }

    /**
     * Encodes text for a URL: letters, digits and "-_.*" stay, a space becomes '+', every other
     * character becomes the %XX escapes of its UTF-8 bytes.
     */
    public static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Decodes URL text: '+' becomes a space and %XX escapes are read as UTF-8 bytes. A '%' that
     * does not start a valid escape is kept as it is.
     */
    public static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return decodeLeniently(s);
        }
    }

    private static String decodeLeniently(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                bytes.write((Character.digit(s.charAt(i + 1), 16) << 4) | Character.digit(s.charAt(i + 2), 16));
                i += 3;
                continue;
            }
            if (bytes.size() > 0) {
                sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                bytes.reset();
            }
            sb.append(c == '+' ? ' ' : c);
            i++;
        }
        if (bytes.size() > 0) {
            sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}
