package com.oracle.determinations.util.json.stream;

import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A pull reader over JSON text. Each {@link #nextState()} moves to the next token:
 * {@link ParseState#DOCUMENT} first, then OBJECT/END_OBJECT, ARRAY/END_ARRAY, KEY (read the name
 * with {@link #nextKey()}) and VALUE (see {@link #getValueType()}, read it with one of the
 * next...Value methods), and {@link ParseState#END_DOCUMENT} last. A key or value that is not
 * read is skipped by the next {@link #nextState()}. Errors in the text, or a typed read that does
 * not match the value, throw {@link JSONParseException}.
 */
public class JSONStreamReader {

    public enum ParseState {
        DOCUMENT, OBJECT, END_OBJECT, ARRAY, END_ARRAY, KEY, VALUE, END_DOCUMENT
    }

    public enum ValueType {
        STRING_VALUE, NUMBER_VALUE, BOOLEAN_VALUE, NULL_VALUE
    }

    private final Reader reader;
    private int peeked = -2;
    private long position;

    private ParseState state;
    /** true for an object, false for an array */
    private final Deque<Boolean> containers = new ArrayDeque<>();
    /** whether the current container already holds an entry (so the next needs a comma) */
    private final Deque<Boolean> started = new ArrayDeque<>();
    private boolean keyPending;
    private boolean valuePending;
    private boolean afterKey;
    private boolean rootDone;
    private ValueType valueType;

    public JSONStreamReader(InputStream in, Charset charset) {
        this(new InputStreamReader(in, charset));
    }

    public JSONStreamReader(Reader reader) {
        this.reader = reader;
    }

    // ---------------------------------------------------------------- limit hooks

    /** Called for each object, array or value met, at the given nesting depth. */
    protected void countNode(int depth) {
    }

    /** The longest key allowed, or 0 for none. */
    protected int keyLimit() {
        return 0;
    }

    /** The longest string value that {@link #nextStringValue()} may read, or 0 for none. */
    protected int stringLimit() {
        return 0;
    }

    // ---------------------------------------------------------------- characters

    private int read() {
        int c;
        if (peeked != -2) {
            c = peeked;
            peeked = -2;
        } else {
            c = readRaw();
        }
        if (c >= 0) {
            position++;
        }
        return c;
    }

    private int readRaw() {
        try {
            return reader.read();
        } catch (IOException e) {
            throw new JSONException("Error reading JSON: " + e.getMessage(), e);
        }
    }

    private int peekRaw() {
        if (peeked == -2) {
            peeked = readRaw();
        }
        return peeked;
    }

    private int peek() {
        int c = peekRaw();
        while (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
            read();
            c = peekRaw();
        }
        return c;
    }

    protected JSONParseException error(String message) {
        return new JSONParseException(message, position);
    }

    private static String describe(int c) {
        return c < 0 ? "end of input" : "'" + (char) c + "'";
    }

    /**
     * The number of characters read so far.
     */
    public long getParsePosition() {
        return position;
    }

    /**
     * The depth of nesting at the current position (0 outside the root structure).
     */
    public int getDepth() {
        return containers.size();
    }

    // ---------------------------------------------------------------- states

    public ParseState currentState() {
        return state;
    }

    /**
     * Moves to the next token and returns its state.
     */
    public ParseState nextState() {
        if (state == null) {
            return state = ParseState.DOCUMENT;
        }
        if (state == ParseState.END_DOCUMENT) {
            return state;
        }
        if (keyPending) {
            readKey();
        }
        if (valuePending) {
            skipScalar();
        }
        if (afterKey) {
            afterKey = false;
            return state = valueStart();
        }
        if (containers.isEmpty()) {
            int c = peek();
            if (rootDone) {
                if (c >= 0) {
                    throw error("Unexpected " + describe(c) + " after the end of the document");
                }
                return state = ParseState.END_DOCUMENT;
            }
            if (c < 0) {
                return state = ParseState.END_DOCUMENT;
            }
            return state = valueStart();
        }
        boolean inObject = containers.peek();
        int c = peek();
        if (c == (inObject ? '}' : ']')) {
            read();
            containers.pop();
            started.pop();
            if (containers.isEmpty()) {
                rootDone = true;
            }
            return state = inObject ? ParseState.END_OBJECT : ParseState.END_ARRAY;
        }
        if (started.peek()) {
            if (c != ',') {
                throw error("Expected ',' or '" + (inObject ? '}' : ']') + "' but found " + describe(c));
            }
            read();
            c = peek();
        } else {
            started.pop();
            started.push(Boolean.TRUE);
        }
        if (inObject) {
            if (c != '"') {
                throw error("Expected a key but found " + describe(c));
            }
            read();
            keyPending = true;
            return state = ParseState.KEY;
        }
        return state = valueStart();
    }

    private ParseState valueStart() {
        int c = peek();
        countNode(containers.size() + 1);
        switch (c) {
        case '{':
        case '[':
            read();
            containers.push(c == '{');
            started.push(Boolean.FALSE);
            return c == '{' ? ParseState.OBJECT : ParseState.ARRAY;
        case '"':
            valueType = ValueType.STRING_VALUE;
            break;
        case 't':
        case 'f':
            valueType = ValueType.BOOLEAN_VALUE;
            break;
        case 'n':
            valueType = ValueType.NULL_VALUE;
            break;
        default:
            if (c == '-' || (c >= '0' && c <= '9')) {
                valueType = ValueType.NUMBER_VALUE;
                break;
            }
            throw error("Expected a value but found " + describe(c));
        }
        valuePending = true;
        if (containers.isEmpty()) {
            rootDone = true;
        }
        return ParseState.VALUE;
    }

    public void assertCurrentState(ParseState expected) {
        if (state != expected) {
            throw error("Expected " + expected + ", got " + state);
        }
    }

    public void assertNextState(ParseState expected) {
        nextState();
        assertCurrentState(expected);
    }

    /**
     * Skips to the end of the structure the reader is in: after OBJECT or ARRAY, the reader moves
     * to the matching END_OBJECT or END_ARRAY.
     */
    public void skipToEndStructure() {
        int depth = containers.size();
        if (depth == 0) {
            throw error("Not in an object or array");
        }
        while (containers.size() >= depth) {
            nextState();
        }
    }

    // ---------------------------------------------------------------- keys

    /**
     * Reads the key at a KEY state.
     */
    public String nextKey() {
        assertCurrentState(ParseState.KEY);
        if (!keyPending) {
            throw error("The key has already been read");
        }
        return readKey();
    }

    private String readKey() {
        keyPending = false;
        StringBuilder sb = new StringBuilder();
        readString(sb, keyLimit(), "key");
        int c = peek();
        if (c != ':') {
            throw error("Expected ':' but found " + describe(c));
        }
        read();
        afterKey = true;
        return sb.toString();
    }

    // ---------------------------------------------------------------- values

    /**
     * The type of the value at a VALUE state.
     */
    public ValueType getValueType() {
        assertCurrentState(ParseState.VALUE);
        return valueType;
    }

    private void requireValue() {
        assertCurrentState(ParseState.VALUE);
        if (!valuePending) {
            throw error("The value has already been read");
        }
    }

    private JSONParseException typeError(ValueType expected) {
        return error("Expected " + expected + ", got " + valueType);
    }

    /**
     * Reads a string value (numbers and booleans give their text). A null is an error.
     */
    public String nextStringValue() {
        requireValue();
        if (valueType == ValueType.NULL_VALUE) {
            throw typeError(ValueType.STRING_VALUE);
        }
        if (valueType != ValueType.STRING_VALUE) {
            return readLiteral();
        }
        StringBuilder sb = new StringBuilder();
        read();
        readString(sb, stringLimit(), "string");
        valuePending = false;
        return sb.toString();
    }

    /**
     * Streams a string value to the output without holding it.
     */
    public void appendNextStringValue(Appendable out) throws IOException {
        appendNextStringValue(out, 0);
    }

    /**
     * Streams a string value to the output; a value longer than maxLength characters (if above
     * zero) is an error.
     */
    public void appendNextStringValue(Appendable out, long maxLength) throws IOException {
        requireValue();
        if (valueType != ValueType.STRING_VALUE) {
            throw typeError(ValueType.STRING_VALUE);
        }
        read();
        readString(out, maxLength, "string");
        valuePending = false;
    }

    public int nextIntValue() {
        BigDecimal d = nextDecimal();
        try {
            return d.intValueExact();
        } catch (ArithmeticException e) {
            throw error("Expected an integer, got " + d);
        }
    }

    public long nextLongValue() {
        BigDecimal d = nextDecimal();
        try {
            return d.longValueExact();
        } catch (ArithmeticException e) {
            throw error("Expected an integer, got " + d);
        }
    }

    public double nextDoubleValue() {
        return nextDecimal().doubleValue();
    }

    /**
     * Reads a number: an Integer, Long or BigInteger for whole numbers written without a fraction
     * or exponent, a Double otherwise.
     */
    public Number nextNumberValue() {
        requireValue();
        if (valueType != ValueType.NUMBER_VALUE) {
            throw typeError(ValueType.NUMBER_VALUE);
        }
        return toNumber(readLiteral());
    }

    private BigDecimal nextDecimal() {
        requireValue();
        if (valueType != ValueType.NUMBER_VALUE) {
            throw typeError(ValueType.NUMBER_VALUE);
        }
        String text = readLiteral();
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            throw error("Invalid number '" + text + "'");
        }
    }

    public boolean nextBooleanValue() {
        requireValue();
        if (valueType != ValueType.BOOLEAN_VALUE) {
            throw typeError(ValueType.BOOLEAN_VALUE);
        }
        return Boolean.parseBoolean(readLiteral());
    }

    /**
     * Reads a null value and returns {@link JSONObject#NULL}.
     */
    public Object nextNullValue() {
        requireValue();
        if (valueType != ValueType.NULL_VALUE) {
            throw typeError(ValueType.NULL_VALUE);
        }
        readLiteral();
        return JSONObject.NULL;
    }

    /**
     * Reads any value: a String, Number, Boolean or {@link JSONObject#NULL}.
     */
    public Object nextValue() {
        requireValue();
        switch (valueType) {
        case STRING_VALUE:
            return nextStringValue();
        case NUMBER_VALUE:
            return nextNumberValue();
        case BOOLEAN_VALUE:
            return nextBooleanValue();
        default:
            return nextNullValue();
        }
    }

    private void skipScalar() {
        if (valueType == ValueType.STRING_VALUE) {
            read();
            readString(new Appendable() {
                    @Override
                    public Appendable append(CharSequence csq) {
                        return this;
                    }

                    @Override
                    public Appendable append(CharSequence csq, int start, int end) {
                        return this;
                    }

                    @Override
                    public Appendable append(char c) {
                        return this;
                    }
            }, 0, "string");
            valuePending = false;
        } else {
            readLiteral();
        }
    }

    /** Reads a number, true, false or null and checks its form. */
    private String readLiteral() {
        StringBuilder sb = new StringBuilder();
        int c = peekRaw();
        while ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || c == '-' || c == '+' || c == '.' || c == 'E') {
            sb.append((char) read());
            if (sb.length() > 400) {
                throw error("Value too long");
            }
            c = peekRaw();
        }
        valuePending = false;
        String text = sb.toString();
        switch (valueType) {
        case BOOLEAN_VALUE:
            if (!text.equals("true") && !text.equals("false")) {
                throw error("Invalid value '" + text + "'");
            }
            break;
        case NULL_VALUE:
            if (!text.equals("null")) {
                throw error("Invalid value '" + text + "'");
            }
            break;
        default:
            if (!text.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][-+]?[0-9]+)?")) {
                throw error("Invalid number '" + text + "'");
            }
        }
        return text;
    }

    private static Number toNumber(String text) {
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
        return Double.valueOf(text);
    }

    /** Reads the rest of a string whose opening quote has been read. */
    private void readString(Appendable out, long limit, String what) {
        long length = 0;
        try {
            for (;;) {
                int c = read();
                if (c == '"') {
                    return;
                }
                if (c < 0) {
                    throw error("Unterminated " + what);
                }
                if (c < ' ') {
                    throw error("Control character in " + what);
                }
                if (c == '\\') {
                    c = read();
                    switch (c) {
                    case 'b':
                        c = '\b';
                        break;
                    case 't':
                        c = '\t';
                        break;
                    case 'n':
                        c = '\n';
                        break;
                    case 'f':
                        c = '\f';
                        break;
                    case 'r':
                        c = '\r';
                        break;
                    case 'u':
                        int v = 0;
                        for (int i = 0; i < 4; i++) {
                            int h = Character.digit(read(), 16);
                            if (h < 0) {
                                throw error("Invalid \\u escape in " + what);
                            }
                            v = (v << 4) | h;
                        }
                        c = v;
                        break;
                    case '"':
                    case '\\':
                    case '/':
                        break;
                    default:
                        throw error("Invalid escape in " + what);
                    }
                }
                if (++length > limit && limit > 0) {
                    throw error("The " + what + " is longer than " + limit + " characters");
                }
                out.append((char) c);
            }
        } catch (IOException e) {
            throw new JSONException("Error writing JSON string: " + e.getMessage(), e);
        }
    }
}
