package com.oracle.determinations.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Base 64 encoding (RFC 4648, with padding and no line breaks) and decoding, handed on to
 * {@link java.util.Base64}. Decoding ignores white space such as the line breaks of MIME text.
 */
public final class Base64 {

    /** Bytes encoded per piece when streaming; a multiple of 3, so pieces join without padding. */
    private static final int CHUNK = 3 * 1024;

    private Base64() {
    }

    public static char[] encode(byte[] data) {
        return encodeToString(data).toCharArray();
    }

    public static char[] encode(byte[] data, int offset, int length) {
        return encodeToString(data, offset, length).toCharArray();
    }

    /**
     * Encodes the remaining bytes of the buffer; its position is not moved.
     */
    public static char[] encode(ByteBuffer data) {
        return encodeToString(data).toCharArray();
    }

    /**
     * Writes the base 64 text of part of an array to the output.
     */
    public static void encode(byte[] data, int offset, int length, Appendable out) throws IOException {
        out.append(encodeToString(data, offset, length));
    }

    /**
     * Writes the base 64 text of the buffer's remaining bytes to the output; the buffer's
     * position is not moved.
     */
    public static void encode(ByteBuffer data, Appendable out) throws IOException {
        ByteBuffer in = data.duplicate();
        byte[] chunk = new byte[CHUNK];
        while (in.hasRemaining()) {
            int n = Math.min(CHUNK, in.remaining());
            in.get(chunk, 0, n);
            out.append(encodeToString(chunk, 0, n));
        }
    }

    /**
     * Writes the base 64 text of the rest of the stream to the output; the stream is not closed.
     */
    public static void encode(InputStream in, Appendable out) throws IOException {
        byte[] chunk = new byte[CHUNK];
        int n = 0;
        int count;
        while ((count = in.read(chunk, n, CHUNK - n)) >= 0) {
            n += count;
            if (n == CHUNK) {
                out.append(encodeToString(chunk, 0, n));
                n = 0;
            }
        }
        if (n > 0) {
            out.append(encodeToString(chunk, 0, n));
        }
    }

    public static String encodeToString(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static String encodeToString(byte[] data, int offset, int length) {
        byte[] part = new byte[length];
        System.arraycopy(data, offset, part, 0, length);
        return encodeToString(part);
    }

    public static String encodeToString(ByteBuffer data) {
        ByteBuffer encoded = java.util.Base64.getEncoder().encode(data.duplicate());
        return new String(encoded.array(), encoded.arrayOffset() + encoded.position(), encoded.remaining(),
                          StandardCharsets.ISO_8859_1);
    }

    public static byte[] decode(CharSequence data) throws InvalidBase64DataException {
        if (data == null) {
            throw new InvalidBase64DataException("No base64 data");
        }
        StringBuilder sb = new StringBuilder(data.length());
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (!Character.isWhitespace(c)) {
                sb.append(c);
            }
        }
        try {
            return java.util.Base64.getDecoder().decode(sb.toString());
        } catch (IllegalArgumentException e) {
            throw new InvalidBase64DataException("Invalid base64 data: " + e.getMessage(), e);
        }
    }

    public static byte[] decode(char[] data) throws InvalidBase64DataException {
        return decode(new String(data));
    }

    public static byte[] decode(byte[] data) throws InvalidBase64DataException {
        return decode(new String(data, StandardCharsets.ISO_8859_1));
    }
}
