package com.oracle.determinations.util.json;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Walks JSON text from a reader without building it: the caller enters and leaves objects, arrays
 * and properties and reads plain values as it goes, so a large request is read piece by piece.
 * Content the caller does not want is skipped. A call that does not match the content (an object
 * where a value is asked for) throws {@link JSONWalkerException} and consumes nothing; syntax
 * errors throw {@link JSONParseException}.
 */
public class JSONWalker {

    private static final class Level {
        final boolean object;
        /** a property has been entered and not left */
        boolean inProperty;
        /** a key read by enterProperty(String) that did not match: its value is next */
        String pendingKey;
        /** at least one element or property has been read */
        boolean started;

        Level(boolean object) {
            this.object = object;
        }
    }

    private final Reader reader;
    private final Deque<Level> levels = new ArrayDeque<>();
    private int peeked = -2;
    private long position;

    public JSONWalker(Reader reader) {
        this.reader = reader;
    }

    // ---------------------------------------------------------------- characters

    private int read() {
        int c;
        if (peeked != -2) {
            c = peeked;
            peeked = -2;
        } else {
            try {
                c = reader.read();
            } catch (IOException e) {
                throw new JSONException("Error reading JSON data: " + e.getMessage(), e);
            }
        }
        if (c >= 0) {
            position++;
        }
        return c;
    }

    private int peekRaw() {
        if (peeked == -2) {
            try {
                peeked = reader.read();
            } catch (IOException e) {
                throw new JSONException("Error reading JSON data: " + e.getMessage(), e);
            }
        }
        return peeked;
    }

    /** The next character that is not white space, not consumed; -1 at the end. */
    private int peek() {
        int c = peekRaw();
        while (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
            read();
            c = peekRaw();
        }
        return c;
    }

    private void expect(char ch) {
        int c = peek();
        if (c != ch) {
            throw error("Expected '" + ch + "' but found " + describe(c));
        }
        read();
    }

    private JSONParseException error(String message) {
        return new JSONParseException(message, position);
    }

    private static String describe(int c) {
        return c < 0 ? "end of data" : "'" + (char) c + "'";
    }

    /**
     * Moves to the start of the next element of the current array (over its comma) and returns
     * its first character.
     */
    private int peekContent() {
        Level level = levels.peek();
        int c = peek();
        if (level != null && !level.object && level.started && c == ',') {
            read();
            c = peek();
            if (c == ']') {
                throw error("Expected a value after ','");
            }
        }
        return c;
    }

    private void contentRead() {
        Level level = levels.peek();
        if (level != null && !level.object) {
            level.started = true;
        }
    }

    // ---------------------------------------------------------------- what comes next

    public boolean hasObject() {
        return peekContent() == '{';
    }

    public boolean hasArray() {
        return peekContent() == '[';
    }

    /**
     * True if a plain value (string, number, boolean or null) comes next.
     */
    public boolean hasValue() {
        int c = peekContent();
        return c >= 0 && c != '{' && c != '[' && c != ']' && c != '}' && c != ',';
    }

    // ---------------------------------------------------------------- objects

    /**
     * Enters the object that comes next; false if the current array or the data has ended.
     */
    public boolean enterObject() {
        int c = peekContent();
        if (c < 0 || c == ']' || c == '}') {
            return false;
        }
        if (c != '{') {
            throw new JSONWalkerException("Expected an object but found " + describeContent(c));
        }
        open(true);
        return true;
    }

    public void enterRequiredObject() {
        int c = peekContent();
        if (c != '{') {
            throw new JSONWalkerException("Expected an object but found " + describeContent(c));
        }
        open(true);
    }

    private void open(boolean object) {
        read();
        contentRead();
        levels.push(new Level(object));
    }

    private Level current(boolean object) {
        Level level = levels.peek();
        if (level == null || level.object != object) {
            throw new IllegalStateException(object ? "Not in an object" : "Not in an array");
        }
        return level;
    }

    /**
     * Enters the next property of the current object and returns its name, or null at the end of
     * the object.
     */
    public String enterProperty() {
        Level level = current(true);
        if (level.pendingKey != null) {
            String key = level.pendingKey;
            level.pendingKey = null;
            level.inProperty = true;
            return key;
        }
        if (level.inProperty) {
            leaveProperty();
        }
        String key = readKey(level);
        if (key != null) {
            level.inProperty = true;
        }
        return key;
    }

    /**
     * Enters the next property if it has the given name; otherwise the walker stays before it.
     */
    public boolean enterProperty(String name) {
        Level level = current(true);
        String key = level.pendingKey;
        if (key == null) {
            if (level.inProperty) {
                leaveProperty();
            }
            key = readKey(level);
            if (key == null) {
                return false;
            }
        }
        if (key.equals(name)) {
            level.pendingKey = null;
            level.inProperty = true;
            return true;
        }
        level.pendingKey = key;
        return false;
    }

    private String readKey(Level level) {
        int c = peek();
        if (c == '}') {
            return null;
        }
        if (level.started) {
            if (c != ',') {
                throw error("Expected ',' or '}' but found " + describe(c));
            }
            read();
            c = peek();
        }
        if (c != '"') {
            throw error("Expected a property name but found " + describe(c));
        }
        read();
        String key = readString();
        expect(':');
        level.started = true;
        return key;
    }

    /**
     * Leaves the current property, skipping its value if it has not been read.
     */
    public void leaveProperty() {
        Level level = current(true);
        if (level.pendingKey != null) {
            level.pendingKey = null;
            skipValue();
        } else if (level.inProperty) {
            int c = peek();
            if (c != ',' && c != '}') {
                skipValue();
            }
        }
        level.inProperty = false;
    }

    /**
     * Skips the remaining properties of the current object, up to its closing brace.
     */
    public void skipObjectContent() {
        Level level = current(true);
        leaveProperty();
        while (readKey(level) != null) {
            skipValue();
        }
    }

    /**
     * Skips what is left of the current object and leaves it.
     */
    public void leaveObject() {
        skipObjectContent();
        expect('}');
        levels.pop();
    }

    // ---------------------------------------------------------------- arrays

    public void enterRequiredArray() {
        int c = peekContent();
        if (c != '[') {
            throw new JSONWalkerException("Expected an array but found " + describeContent(c));
        }
        open(false);
    }

    /**
     * Skips what is left of the current array and leaves it.
     */
    public void leaveArray() {
        current(false);
        while (peekContent() != ']') {
            if (peek() < 0) {
                throw error("Expected ']' but found end of data");
            }
            skipValue();
        }
        read();
        levels.pop();
    }

    // ---------------------------------------------------------------- values

    /**
     * Skips the content at the current position: the property's value or the array's next
     * element, whatever its kind.
     */
    public void skipPropertyContent() {
        Level level = levels.peek();
        if (level != null && level.object) {
            if (level.pendingKey != null) {
                level.pendingKey = null;
                skipValue();
                return;
            }
            int c = peek();
            if (level.inProperty && c != ',' && c != '}') {
                skipValue();
            }
            return;
        }
        int c = peekContent();
        if (c >= 0 && c != ']' && c != '}') {
            skipValue();
        }
    }

    /**
     * Reads the plain value at the current position: a String, Boolean, Number or null.
     */
    public Object getValue() {
        int c = peekContent();
        if (c == '{' || c == '[' || c < 0 || c == ']' || c == '}') {
            throw new JSONWalkerException("Expected a value but found " + describeContent(c));
        }
        contentRead();
        return readScalar();
    }

    /**
     * The plain value at the current position as a string (null for a JSON null).
     */
    public String getStringValue() {
        Object value = getValue();
        return value == null ? null : value.toString();
    }

    private String describeContent(int c) {
        switch (c) {
        case '{':
            return "an object";
        case '[':
            return "an array";
        case -1:
            return "the end of the data";
        case ']':
            return "the end of the array";
        case '}':
            return "the end of the object";
        default:
            return "a value";
        }
    }

    private Object readScalar() {
        int c = peek();
        if (c == '"') {
            read();
            return readString();
        }
        StringBuilder sb = new StringBuilder();
        while (c >= 0 && c != ',' && c != ']' && c != '}' && c != ' ' && c != '\t' && c != '\n' && c != '\r'
                && c != ':' && c != '"' && c != '{' && c != '[') {
            sb.append((char) read());
            c = peekRaw();
        }
        String text = sb.toString();
        switch (text) {
        case "true":
            return Boolean.TRUE;
        case "false":
            return Boolean.FALSE;
        case "null":
            return null;
        default:
            try {
                return JSONTokener.toNumber(text);
            } catch (NumberFormatException e) {
                throw error("Invalid value '" + text + "'");
            }
        }
    }

    /** Reads a string whose opening quote has been read. */
    private String readString() {
        StringBuilder sb = new StringBuilder();
        for (;;) {
            int c = read();
            switch (c) {
            case -1:
            case '\n':
            case '\r':
                throw error("Unterminated string");
            case '"':
                return sb.toString();
            case '\\':
                c = read();
                switch (c) {
                case 'b':
                    sb.append('\b');
                    break;
                case 't':
                    sb.append('\t');
                    break;
                case 'n':
                    sb.append('\n');
                    break;
                case 'f':
                    sb.append('\f');
                    break;
                case 'r':
                    sb.append('\r');
                    break;
                case 'u':
                    char[] hex = new char[4];
                    for (int i = 0; i < 4; i++) {
                        int h = read();
                        if (h < 0) {
                            throw error("Unterminated string");
                        }
                        hex[i] = (char) h;
                    }
                    try {
                        sb.append((char) Integer.parseInt(new String(hex), 16));
                    } catch (NumberFormatException e) {
                        throw error("Illegal escape");
                    }
                    break;
                case '"':
                case '\'':
                case '\\':
                case '/':
                    sb.append((char) c);
                    break;
                default:
                    throw error("Illegal escape");
                }
                break;
            default:
                sb.append((char) c);
            }
        }
    }

    /** Skips one whole value of any kind. */
    private void skipValue() {
        int c = peek();
        if (c == '{' || c == '[') {
            read();
            int depth = 1;
            while (depth > 0) {
                c = read();
                if (c < 0) {
                    throw error("Unexpected end of data");
                } else if (c == '"') {
                    readString();
                } else if (c == '{' || c == '[') {
                    depth++;
                } else if (c == '}' || c == ']') {
                    depth--;
                }
            }
        } else if (c < 0) {
            throw error("Unexpected end of data");
        } else {
            readScalar();
        }
        contentRead();
    }
}
