package com.oracle.determinations.util.json;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.util.BitSet;

/**
 * Writes JSON text straight to an {@link Appendable}, one token at a time:
 * {@code writer.object().key("a").value(1).endObject()}. Commas and colons are added, nesting and
 * the order of keys and values are checked. Closing the writer flushes and closes a closeable
 * output.
 */
public class JSONWriter implements Closeable {

    private static final int MAXDEPTH = 200;

    /** 'i' before the first value, 'o' in an object awaiting a key, 'k' after a key, 'a' in an array, 'd' done. */
    protected char mode;

    /** Whether a value has been written at the current level (so the next needs a comma). */
    protected boolean comma;

    protected final Appendable writer;

    private final char[] stack = new char[MAXDEPTH];
    private final BitSet commas = new BitSet();
    private int top;

    public JSONWriter(Appendable writer) {
        this.writer = writer;
        this.mode = 'i';
        this.comma = false;
        this.top = 0;
    }

    private void write(CharSequence s) throws JSONException {
        try {
            writer.append(s);
        } catch (IOException e) {
            throw new JSONException(e);
        }
    }

    /**
     * Starts a value: checks it is allowed here and writes the comma before it.
     */
    private void beginValue() throws JSONException {
        if (mode == 'o') {
            throw new JSONException("Misplaced value: a key is expected.");
        }
        if (mode == 'd') {
            throw new JSONException("Value written after the end of the document.");
        }
        if (mode == 'a' && comma) {
            write(",");
        }
    }

    private void endValue() {
        if (mode == 'k') {
            mode = 'o';
        } else if (mode == 'i') {
            mode = 'd';
        }
        comma = true;
    }

    private JSONWriter append(String text) throws JSONException {
        beginValue();
        write(text);
        endValue();
        return this;
    }

    private JSONWriter begin(char m, String open) throws JSONException {
        beginValue();
        if (top == MAXDEPTH) {
            throw new JSONException("Nesting too deep.");
        }
        write(open);
        // remember the outer level: its mode and whether it already holds a value
        stack[top] = mode == 'k' ? 'o' : mode;
        commas.set(top, mode == 'k' || comma);
        top++;
        mode = m;
        comma = false;
        return this;
    }

    private JSONWriter end(char m, String close) throws JSONException {
        if (mode != m) {
            throw new JSONException(m == 'a' ? "Misplaced endArray." : "Misplaced endObject.");
        }
        write(close);
        top--;
        mode = stack[top];
        comma = commas.get(top);
        if (mode == 'i') {
            mode = 'd';
        }
        comma = true;
        return this;
    }

    public JSONWriter array() throws JSONException {
        return begin('a', "[");
    }

    public JSONWriter endArray() throws JSONException {
        return end('a', "]");
    }

    public JSONWriter object() throws JSONException {
        return begin('o', "{");
    }

    public JSONWriter endObject() throws JSONException {
        return end('o', "}");
    }

    public JSONWriter key(String key) throws JSONException {
        if (key == null) {
            throw new JSONException("Null key.");
        }
        if (mode != 'o') {
            throw new JSONException("Misplaced key.");
        }
        if (comma) {
            write(",");
        }
        write(JSONObject.quote(key));
        write(":");
        comma = false;
        mode = 'k';
        return this;
    }

    public JSONWriter value(boolean b) throws JSONException {
        return append(b ? "true" : "false");
    }

    public JSONWriter value(long l) throws JSONException {
        return append(Long.toString(l));
    }

    public JSONWriter value(double d) throws JSONException {
        return append(JSONObject.numberToString(d));
    }

    /**
     * Writes any value: null, a String, Number, Boolean, JSONObject, JSONArray, map, collection,
     * array or {@link JSONAppendable}; other objects are written as their quoted string.
     */
    public JSONWriter value(Object o) throws JSONException {
        if (o instanceof JSONAppendable) {
            return value((JSONAppendable) o);
        }
        return append(JSONObject.valueToString(o));
    }

    public JSONWriter value(JSONAppendable appendable) throws JSONException {
        if (appendable == null) {
            return nullValue();
        }
        beginValue();
        try {
            appendable.appendJSON(writer);
        } catch (IOException e) {
            throw new JSONException(e);
        }
        endValue();
        return this;
    }

    public JSONWriter nullValue() throws JSONException {
        return append("null");
    }

    /**
     * Writes each element as a value (inside an array the caller has begun).
     */
    public JSONWriter values(Iterable<?> values) throws JSONException {
        if (values != null) {
            for (Object o : values) {
                value(o);
            }
        }
        return this;
    }

    public JSONWriter values(Object... values) throws JSONException {
        if (values != null) {
            for (Object o : values) {
                value(o);
            }
        }
        return this;
    }

    public void flush() throws JSONException {
        if (writer instanceof Flushable) {
            try {
                ((Flushable) writer).flush();
            } catch (IOException e) {
                throw new JSONException(e);
            }
        }
    }

    @Override
    public void close() throws JSONException {
        try {
            if (writer instanceof Closeable) {
                ((Closeable) writer).close();
            } else if (writer instanceof Flushable) {
                ((Flushable) writer).flush();
            }
        } catch (IOException e) {
            throw new JSONException(e);
        }
    }
}
