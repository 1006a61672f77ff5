package com.oracle.determinations.util.json;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Reads JSON text into {@link JSONObject}, {@link JSONArray} and plain values. Character handling
 * and string unescaping are handed on to org.json's tokener; the values built are this package's.
 */
public class JSONTokener extends org.json.JSONTokener {

    public JSONTokener(String s) {
        super(s);
    }

    public JSONTokener(Reader reader) {
        super(reader);
    }

    public JSONTokener(InputStream inputStream) {
        super(inputStream);
    }

    @Override
    public char nextClean() throws JSONException {
        try {
            return super.nextClean();
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    @Override
    public char next() throws JSONException {
        try {
            return super.next();
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    @Override
    public String nextString(char quote) throws JSONException {
        try {
            return super.nextString(quote);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    @Override
    public void back() throws JSONException {
        try {
            super.back();
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    /**
     * Reads the next value: a JSONObject, a JSONArray, a String, a Boolean, a Number or
     * {@link JSONObject#NULL}.
     */
    @Override
    public Object nextValue() throws JSONException {
        char c = nextClean();
        switch (c) {
        case '"':
        case '\'':
            return nextString(c);
        case '{':
            back();
            return new JSONObject(this);
        case '[':
            back();
            return new JSONArray(this);
        default:
            break;
        }
        StringBuilder sb = new StringBuilder();
        while (c >= ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0) {
            sb.append(c);
            c = next();
        }
        if (c != 0) {
            back();
        }
        String text = sb.toString().trim();
        if (text.isEmpty()) {
            throw parseError("Missing value");
        }
        return stringToValue(text);
    }

    /**
     * A parse error at the current position.
     */
    public JSONParseException parseError(String message) {
        return new JSONParseException(message, position());
    }

    /**
     * The number of characters read so far.
     */
    public long position() {
        String s = toString();
        // org.json's toString is " at <index> [character <c> line <l>]"
        try {
            int at = s.indexOf(" at ");
            int end = s.indexOf(' ', at + 4);
            return Long.parseLong(s.substring(at + 4, end < 0 ? s.length() : end).trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Converts unquoted text to a Boolean, {@link JSONObject#NULL} or a Number (Integer, Long or
     * BigInteger for whole numbers, Double for the others); other text is returned as it is.
     */
    public static Object stringToValue(String text) {
        if (text.equals("true")) {
            return Boolean.TRUE;
        }
        if (text.equals("false")) {
            return Boolean.FALSE;
        }
        if (text.equals("null")) {
            return JSONObject.NULL;
        }
        char first = text.isEmpty() ? 0 : text.charAt(0);
        if ((first >= '0' && first <= '9') || first == '-') {
            try {
                return toNumber(text);
            } catch (NumberFormatException e) {
                // not a number: plain text
            }
        }
        return text;
    }

    static Number toNumber(String text) {
        if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
            BigInteger bi = new BigInteger(text);
            if (bi.bitLength() < 32) {
                return bi.intValue();
            }
            if (bi.bitLength() < 64) {
                return bi.longValue();
            }
            return bi;
        }
        new BigDecimal(text); // rejects the forms Double accepts but JSON does not ("1.5f", "NaN")
        return Double.valueOf(text);
    }
}
