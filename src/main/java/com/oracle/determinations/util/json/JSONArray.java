/*
 * Holds an ordered list of JSON values and converts between that list, JSON text, and Java
 * collections or arrays. Values enter through JSONObject.wrap, and put and splice also check them
 * with JSONObject.testValidity. JSONObject.NULL stands for a JSON null element. The get methods
 * throw JSONException for a missing index or the wrong kind of value, while the opt methods fall
 * back to a default. Output goes through writeTo, which passes each element to
 * JSONObject.writeValue, so nested objects and arrays share one indenting scheme.
 */
package com.oracle.determinations.util.json;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An ordered sequence of values, of the same kinds as {@link JSONObject} holds.
 */
public class JSONArray implements Iterable<Object> {

    private final List<Object> list;

    public JSONArray() {
        this.list = new ArrayList<>();
    }

    public JSONArray(String source) throws JSONException {
        this(new JSONTokener(source));
    }

    /**
     * Reads an array from a stream of JSON text (UTF-8).
     */
    public JSONArray(java.io.InputStream in) throws JSONException {
        this(new JSONTokener(in));
    }

    public JSONArray(java.io.Reader reader) throws JSONException {
        this(new JSONTokener(reader));
    }

    public JSONArray(JSONTokener x) throws JSONException {
        this();
        if (x.nextClean() != '[') {
            throw x.parseError("A JSONArray text must start with '['");
        }
        char c = x.nextClean();
        if (c == 0) {
            throw x.parseError("Expected a ',' or ']'");
        }
        if (c == ']') {
            return;
        }
        // Steps back so that the loop re-reads this character as the start of the first element.
        x.back();
        for (;;) {
            // A comma where a value should be means an elided element, stored as JSONObject.NULL;
            // "[1,,2]" yields 1, NULL, 2. The comma is stepped back so the separator switch below
            // consumes it.
            if (x.nextClean() == ',') {
                x.back();
                list.add(JSONObject.NULL);
            } else {
                x.back();
                list.add(x.nextValue());
            }
            switch (x.nextClean()) {
            case ',':
                c = x.nextClean();
                // A ']' right after a comma ends the array, so a trailing comma is accepted:
                // "[1,2,]" has two elements.
                if (c == ']') {
                    return;
                }
                if (c == 0) {
                    throw x.parseError("Expected a ',' or ']'");
                }
                x.back();
                break;
            case ']':
                return;
            default:
                throw x.parseError("Expected a ',' or ']'");
            }
        }
    }

    public JSONArray(Collection<?> collection) {
        this();
        if (collection != null) {
            for (Object o : collection) {
                list.add(JSONObject.wrap(o));
            }
        }
    }

    /**
     * An array holding the elements of a Java array.
     */
    public JSONArray(Object array) throws JSONException {
        this();
        // Rejects null and anything that is not a Java array. Primitive arrays work because
        // Array.get boxes each element.
        if (array == null || !array.getClass().isArray()) {
            throw new JSONException("JSONArray initial value should be a string or collection or array.");
        }
        int length = Array.getLength(array);
        for (int i = 0; i < length; i++) {
            list.add(JSONObject.wrap(Array.get(array, i)));
        }
    }

    // ---------------------------------------------------------------- reading

    public int length() {
        return list.size();
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public Iterator<Object> iterator() {
        return list.iterator();
    }

    public Object get(int index) throws JSONException {
        Object o = opt(index);
        // opt gives null for an index outside the list, which is reported as not found; a
        // JSONObject.NULL element is returned as is.
        if (o == null) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        return o;
    }

    public Object opt(int index) {
        return index < 0 || index >= list.size() ? null : list.get(index);
    }

    public boolean isNull(int index) {
        return JSONObject.NULL.equals(opt(index));
    }

    public String getString(int index) throws JSONException {
        Object o = get(index);
        // A JSONObject.NULL element is an error here, whereas optString gives the default for it;
        // any other value, numbers included, becomes text through toString.
        if (o == JSONObject.NULL) {
            throw new JSONException("JSONArray[" + index + "] is null.");
        }
        return o.toString();
    }

    public String optString(int index) {
        return optString(index, "");
    }

    public String optString(int index, String defaultValue) {
        Object o = opt(index);
        return JSONObject.NULL.equals(o) ? defaultValue : o.toString();
    }

    public boolean getBoolean(int index) throws JSONException {
        Boolean b = JSONObject.toBoolean(get(index));
        if (b == null) {
            throw new JSONException("JSONArray[" + index + "] is not a boolean.");
        }
        return b;
    }

    public boolean optBoolean(int index) {
        Boolean b = JSONObject.toBoolean(opt(index));
        // Any value that toBoolean cannot turn into a boolean gives false.
        return b != null && b;
    }

    public Number getNumber(int index) throws JSONException {
        Number n = JSONObject.toNumber(get(index));
        if (n == null) {
            throw new JSONException("JSONArray[" + index + "] is not a number.");
        }
        return n;
    }

    public int getInt(int index) throws JSONException {
        return getNumber(index).intValue();
    }

    public int optInt(int index) {
        return optInt(index, 0);
    }

    public int optInt(int index, int defaultValue) {
        Number n = JSONObject.toNumber(opt(index));
        return n == null ? defaultValue : n.intValue();
    }

    public long getLong(int index) throws JSONException {
        return getNumber(index).longValue();
    }

    public long optLong(int index) {
        Number n = JSONObject.toNumber(opt(index));
        return n == null ? 0L : n.longValue();
    }

    public double getDouble(int index) throws JSONException {
        return getNumber(index).doubleValue();
    }

    public double optDouble(int index) {
        Number n = JSONObject.toNumber(opt(index));
        // Unlike optInt and optLong, which fall back to 0, this falls back to NaN.
        return n == null ? Double.NaN : n.doubleValue();
    }

    public BigDecimal getBigDecimal(int index) throws JSONException {
        return JSONObject.toBigDecimal(getNumber(index));
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        Object o = get(index);
        if (o instanceof JSONObject) {
            return (JSONObject) o;
        }
        throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
    }

    public JSONObject optJSONObject(int index) {
        Object o = opt(index);
        return o instanceof JSONObject ? (JSONObject) o : null;
    }

    public JSONArray getJSONArray(int index) throws JSONException {
        Object o = get(index);
        if (o instanceof JSONArray) {
            return (JSONArray) o;
        }
        throw new JSONException("JSONArray[" + index + "] is not a JSONArray.");
    }

    public JSONArray optJSONArray(int index) {
        Object o = opt(index);
        return o instanceof JSONArray ? (JSONArray) o : null;
    }

    // ---------------------------------------------------------------- writing

    public JSONArray put(Object value) throws JSONException {
        Object v = JSONObject.wrap(value);
        // Validation runs before the add, so a rejected value leaves the list unchanged.
        JSONObject.testValidity(v);
        list.add(v);
        return this;
    }

    public JSONArray put(boolean value) {
        return put(Boolean.valueOf(value));
    }

    public JSONArray put(int value) {
        return put(Integer.valueOf(value));
    }

    public JSONArray put(long value) {
        return put(Long.valueOf(value));
    }

    public JSONArray put(double value) throws JSONException {
        return put(Double.valueOf(value));
    }



    /**
     * Puts a value at an index, padding with {@link JSONObject#NULL} if the index is past the end.
     */
    public JSONArray put(int index, Object value) throws JSONException {
        // Negative indexes are refused. An index past the end pads with NULL; putting at 3 in a
        // two-element list adds NULL at 2 and the value at 3.
        if (index < 0) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        Object v = JSONObject.wrap(value);
        JSONObject.testValidity(v);
        if (index < list.size()) {
            list.set(index, v);
        } else {
            while (index > list.size()) {
                list.add(JSONObject.NULL);
            }
            list.add(v);
        }
        return this;
    }

    public JSONArray put(int index, boolean value) throws JSONException {
        return put(index, Boolean.valueOf(value));
    }

    public JSONArray put(int index, int value) throws JSONException {
        return put(index, Integer.valueOf(value));
    }

    public JSONArray put(int index, long value) throws JSONException {
        return put(index, Long.valueOf(value));
    }

    public JSONArray put(int index, double value) throws JSONException {
        return put(index, Double.valueOf(value));
    }

    /**
     * The index of the first element equal to the value (the same object, for JSONObject and
     * JSONArray elements), or -1.
     */
    public int indexOf(Object value) {
        return list.indexOf(value);
    }

    /**
     * Removes deleteCount elements from the start index and inserts the items there, as
     * JavaScript's Array.splice does.
     *
     * @return the elements removed
     */
    public JSONArray splice(int start, int deleteCount, Object... items) throws JSONException {
        // start may equal the size, which appends. A deleteCount past the end removes only what is
        // there, so splice(1, 5) on [a,b,c] removes b and c.
        if (start < 0 || start > list.size() || deleteCount < 0) {
            throw new JSONException("JSONArray splice out of range: " + start + ", " + deleteCount);
        }
        JSONArray removed = new JSONArray();
        for (int i = 0; i < deleteCount && start < list.size(); i++) {
            removed.list.add(list.remove(start));
        }
        int at = start;
        for (Object item : items) {
            Object v = JSONObject.wrap(item);
            JSONObject.testValidity(v);
            // Inserts at advancing positions so the items keep their given order; splice(1, 1, x,
            // y) on [a,b,c] gives [a,x,y,c] and returns [b].
            list.add(at++, v);
        }
        return removed;
    }

    public Object remove(int index) {
        // An index outside the list gives null and leaves the list unchanged.
        return index >= 0 && index < list.size() ? list.remove(index) : null;
    }

    public List<Object> toList() {
        List<Object> result = new ArrayList<>(list.size());
        for (Object o : list) {
            // Each element is converted by JSONObject.unwrap before it goes into the new list, so
            // changes to the returned list do not touch this array.
            result.add(JSONObject.unwrap(o));
        }
        return result;
    }

    /**
     * A JSONObject with the given names for this array's values.
     */
    public JSONObject toJSONObject(JSONArray names) throws JSONException {
        // Returns null, not an empty object, when there are no names or this array is empty.
        if (names == null || names.length() == 0 || list.isEmpty()) {
            return null;
        }
        JSONObject jo = new JSONObject();
        for (int i = 0; i < names.length(); i++) {
            // Pairs names with values by position. A name beyond this array's end gets the null
            // that opt gives, and values beyond the last name are dropped.
            jo.put(names.getString(i), opt(i));
        }
        return jo;
    }

    public boolean similar(Object other) {
        if (!(other instanceof JSONArray)) {
            return false;
        }
        JSONArray o = (JSONArray) other;
        // Compares lengths first, then elements pairwise with JSONObject.similarValues, so element
        // order matters.
        if (o.length() != length()) {
            return false;
        }
        for (int i = 0; i < list.size(); i++) {
            if (!JSONObject.similarValues(list.get(i), o.list.get(i))) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- text

    /**
     * The values' JSON texts joined by the separator.
     */
    public String join(String separator) throws JSONException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(JSONObject.valueToString(list.get(i)));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        try {
            // Writes compact text with no indentation; a failure while writing gives null rather
            // than an exception.
            return toString(0);
        } catch (JSONException e) {
            return null;
        }
    }

    public String toString(int indentFactor) throws JSONException {
        StringWriter w = new StringWriter();
        write(w, indentFactor, 0);
        return w.toString();
    }

    public Writer write(Writer writer) throws JSONException {
        return write(writer, 0, 0);
    }

    public Writer write(Writer writer, int indentFactor, int indent) throws JSONException {
        try {
            writeTo(writer, indentFactor, indent);
            return writer;
        } catch (IOException e) {
            // An IOException from the writer surfaces as a JSONException, so callers handle a
            // single exception type.
            throw new JSONException(e);
        }
    }

    void writeTo(Appendable w, int indentFactor, int indent) throws IOException {
        w.append('[');
        // Elements sit indentFactor deeper than the brackets. With indentFactor 2 and indent 0,
        // each element goes on its own line at depth 2 and the closing bracket returns to depth 0.
        // With indentFactor 0, no newlines are written, so [1,2] stays on one line.
        int newIndent = indent + indentFactor;
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                w.append(',');
            }
            if (indentFactor > 0) {
                w.append('\n');
                JSONObject.indent(w, newIndent);
            }
            JSONObject.writeValue(w, list.get(i), indentFactor, newIndent);
        }
        // An empty array stays "[]" even when indenting, because no newline goes before its
        // closing bracket.
        if (indentFactor > 0 && !list.isEmpty()) {
            w.append('\n');
            JSONObject.indent(w, indent);
        }
        w.append(']');
    }
}
