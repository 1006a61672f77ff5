/*
 * Holds JSON objects as insertion-ordered maps from string keys to values, and builds them from
 * JSON text, Java maps, beans or other objects. Text is parsed by pulling characters and nested
 * values from a JSONTokener, which calls back into the JSONObject and JSONArray constructors for
 * nested braces and brackets. Values entering through put, the map constructor or wrap are
 * normalized first, so nested maps, collections and arrays become JSONObject and JSONArray and a
 * null becomes NULL. The typed getters and opt variants all read through opt and then convert with
 * the static toBoolean, toNumber and toBigDecimal helpers. Output walks the map recursively
 * through writeTo and writeValue, with quoting and number text taken from org.json.
 */
package com.oracle.determinations.util.json;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An ordered collection of name/value pairs. Values are Boolean, Number, String, JSONObject,
 * JSONArray or {@link #NULL}. Keys keep the order in which they were first put. Quoting and number
 * text are handed on to org.json.
 */
public class JSONObject {

    /**
     * The JSON null value. It equals null and itself.
     */
    public static final Object NULL = new Null();

    /**
     * Only one instance exists, as NULL, so code can test for it either with == or with equals.
     */
    private static final class Null {
        @Override
        public boolean equals(Object o) {
            // Because equals accepts null, NULL.equals(opt(key)) is also true for a missing key,
            // so isNull and optString treat absent and JSON null alike.
            return o == null || o == this;
        }

        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public String toString() {
            return "null";
        }
    }

    /**
     * Entries keep first-put order, and re-putting a key keeps its old position. The shown code
     * never stores a Java null here; JSON null is stored as NULL.
     */
    private final Map<String, Object> map;

    public JSONObject() {
        this.map = new LinkedHashMap<>();
    }

    public JSONObject(String source) throws JSONException {
        this(new JSONTokener(source));
    }

    /**
     * Reads an object from a stream of JSON text (UTF-8).
     */
    public JSONObject(java.io.InputStream in) throws JSONException {
        this(new JSONTokener(in));
    }

    public JSONObject(java.io.Reader reader) throws JSONException {
        this(new JSONTokener(reader));
    }

    public JSONObject(JSONTokener x) throws JSONException {
        this();
        // Leading whitespace is skipped by nextClean, so text such as " {...}" is accepted.
        if (x.nextClean() != '{') {
            throw x.parseError("A JSONObject text must begin with '{'");
        }
        for (;;) {
            char c = x.nextClean();
            switch (c) {
            // A 0 char marks the end of the input, so an unclosed object like "{\"a\":1" fails
            // here.
            case 0:
                throw x.parseError("A JSONObject text must end with '}'");
            case '}':
                return;
            default:
                // The key's first character is pushed back so nextValue can read the whole key,
                // quoted or not.
                x.back();
                Object k = x.nextValue();
                // Keys may be unquoted words or literals: {a:1} gives key "a", and {1:2} gives the
                // Integer 1 turned into key "1".
                if (k instanceof JSONObject || k instanceof JSONArray) {
                    throw x.parseError("A key must be a string");
                }
                String key = k.toString();
                if (x.nextClean() != ':') {
                    throw x.parseError("Expected a ':' after a key");
                }
                // A repeated key overwrites the earlier value but keeps the earlier position in
                // the order.
                map.put(key, x.nextValue());
            }
            switch (x.nextClean()) {
            case ',':
                // A trailing comma is tolerated, so "{\"a\":1,}" parses to one entry.
                if (x.nextClean() == '}') {
                    return;
                }
                // The character after the comma is pushed back so the next loop pass reads it as
                // the start of the next key.
                x.back();
                break;
            case '}':
                return;
            default:
                throw x.parseError("Expected a ',' or '}'");
            }
        }
    }

    public JSONObject(Map<?, ?> m) {
        this();
        if (m != null) {
            for (Map.Entry<?, ?> e : m.entrySet()) {
                // Entries with null values are dropped rather than stored as NULL; other values
                // are normalized by wrap.
                if (e.getValue() != null) {
                    map.put(String.valueOf(e.getKey()), wrap(e.getValue()));
                }
            }
        }
    }

    /**
     * An object holding the bean properties of a Java object: each public getter getX() or isX()
     * gives a key x (read by org.json's bean reflection). A String, Map or JSONObject given here
     * is read as by the other constructors.
     */
    public JSONObject(Object bean) throws JSONException {
        this();
        // A String is parsed as JSON text, a Map is converted entry by entry, and a JSONObject is
        // used as it is; any other object goes through org.json's bean reflection.
        Object source = bean;
        if (bean instanceof String) {
            source = new JSONObject((String) bean);
        } else if (bean instanceof Map) {
            source = new JSONObject((Map<?, ?>) bean);
        } else if (!(bean instanceof JSONObject)) {
            try {
                // The org.json result is rendered to text and re-parsed, so nested values become
                // this package's JSONObject, JSONArray and NULL.
                source = new JSONObject(new org.json.JSONObject(bean).toString());
            } catch (org.json.JSONException e) {
                throw new JSONException(e.getMessage(), e);
            }
        }
        if (source != null) {
            // The entries are copied in one level deep, so nested JSONObject and JSONArray values
            // of a given JSONObject are shared, not copied.
            map.putAll(((JSONObject) source).map);
        }
    }

    /**
     * A copy of the given names of another object; missing names are left out.
     */
    public JSONObject(JSONObject jo, String[] names) {
        this();
        for (String name : names) {
            // A name mapped to NULL is kept, since only a missing name gives null from opt.
            Object v = jo.opt(name);
            if (v != null) {
                map.put(name, v);
            }
        }
    }

    // ---------------------------------------------------------------- reading

    public Object get(String key) throws JSONException {
        Object o = opt(key);
        if (o == null) {
            throw new JSONException("JSONObject[" + quote(key) + "] not found.");
        }
        return o;
    }

    public Object opt(String key) {
        // A null key simply finds nothing instead of being passed to the map.
        return key == null ? null : map.get(key);
    }

    public boolean has(String key) {
        return map.containsKey(key);
    }

    public boolean isNull(String key) {
        return NULL.equals(opt(key));
    }

    public int length() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public Iterator<String> keys() {
        return map.keySet().iterator();
    }

    public Set<String> keySet() {
        return map.keySet();
    }

    public Set<Map.Entry<String, Object>> entrySet() {
        return map.entrySet();
    }

    public JSONArray names() {
        // An empty object gives null here rather than an empty array.
        return map.isEmpty() ? null : new JSONArray(map.keySet());
    }

    public static String[] getNames(JSONObject jo) {
        return jo.length() == 0 ? null : jo.keySet().toArray(new String[0]);
    }

    public String getString(String key) throws JSONException {
        Object o = get(key);
        // An explicit JSON null fails, but any other value is turned into text, so a number 5
        // gives "5".
        if (o == NULL) {
            throw new JSONException("JSONObject[" + quote(key) + "] is null.");
        }
        return o.toString();
    }

    public String optString(String key) {
        return optString(key, "");
    }

    public String optString(String key, String defaultValue) {
        Object o = opt(key);
        // A missing key also matches NULL.equals, which returns the default before o.toString()
        // can be reached on null.
        return NULL.equals(o) ? defaultValue : o.toString();
    }

    public boolean getBoolean(String key) throws JSONException {
        // Strings "true" and "false" in any case are accepted as well as Boolean values.
        Boolean b = toBoolean(get(key));
        if (b == null) {
            throw new JSONException("JSONObject[" + quote(key) + "] is not a Boolean.");
        }
        return b;
    }

    public boolean optBoolean(String key) {
        return optBoolean(key, false);
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        Boolean b = toBoolean(opt(key));
        return b == null ? defaultValue : b;
    }

    public Number getNumber(String key) throws JSONException {
        Number n = toNumber(get(key));
        if (n == null) {
            throw new JSONException("JSONObject[" + quote(key) + "] is not a number.");
        }
        return n;
    }

    public Number optNumber(String key) {
        return toNumber(opt(key));
    }

    public int getInt(String key) throws JSONException {
        // The number is narrowed as Java does: 2.9 gives 2, and a Long 5000000000 keeps only its
        // low 32 bits.
        return getNumber(key).intValue();
    }

    public int optInt(String key) {
        return optInt(key, 0);
    }

    public int optInt(String key, int defaultValue) {
        Number n = optNumber(key);
        return n == null ? defaultValue : n.intValue();
    }

    public long getLong(String key) throws JSONException {
        return getNumber(key).longValue();
    }

    public long optLong(String key) {
        return optLong(key, 0L);
    }

    public long optLong(String key, long defaultValue) {
        Number n = optNumber(key);
        return n == null ? defaultValue : n.longValue();
    }

    public double getDouble(String key) throws JSONException {
        return getNumber(key).doubleValue();
    }

    public double optDouble(String key) {
        // NaN is the default, so a missing or non-numeric value can be told apart from zero.
        return optDouble(key, Double.NaN);
    }

    public double optDouble(String key, double defaultValue) {
        Number n = optNumber(key);
        return n == null ? defaultValue : n.doubleValue();
    }

    public BigDecimal getBigDecimal(String key) throws JSONException {
        return toBigDecimal(getNumber(key));
    }

    public BigDecimal optBigDecimal(String key, BigDecimal defaultValue) {
        Number n = optNumber(key);
        return n == null ? defaultValue : toBigDecimal(n);
    }

    public JSONObject getJSONObject(String key) throws JSONException {
        Object o = get(key);
        if (o instanceof JSONObject) {
            return (JSONObject) o;
        }
        throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONObject.");
    }

    public JSONObject optJSONObject(String key) {
        Object o = opt(key);
        return o instanceof JSONObject ? (JSONObject) o : null;
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        Object o = get(key);
        if (o instanceof JSONArray) {
            return (JSONArray) o;
        }
        throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONArray.");
    }

    public JSONArray optJSONArray(String key) {
        Object o = opt(key);
        return o instanceof JSONArray ? (JSONArray) o : null;
    }

    // ---------------------------------------------------------------- writing

    /**
     * Puts a value; a null value removes the key.
     */
    public JSONObject put(String key, Object value) throws JSONException {
        if (key == null) {
            throw new JSONException("Null key.");
        }
        if (value == null) {
            map.remove(key);
        } else {
            // wrap runs before the check, so a Double NaN or infinity is rejected, while an
            // explicit NULL is stored as JSON null.
            Object v = wrap(value);
            testValidity(v);
            map.put(key, v);
        }
        return this;
    }

    public JSONObject put(String key, boolean value) throws JSONException {
        return put(key, Boolean.valueOf(value));
    }

    public JSONObject put(String key, int value) throws JSONException {
        return put(key, Integer.valueOf(value));
    }

    public JSONObject put(String key, long value) throws JSONException {
        return put(key, Long.valueOf(value));
    }

    public JSONObject put(String key, double value) throws JSONException {
        return put(key, Double.valueOf(value));
    }



    /**
     * Puts the value only if the key is not there yet.
     */
    public JSONObject putOnce(String key, Object value) throws JSONException {
        // A null key or value is ignored silently here, whereas put would throw on a null key.
        if (key != null && value != null) {
            if (map.containsKey(key)) {
                throw new JSONException("Duplicate key " + quote(key));
            }
            put(key, value);
        }
        return this;
    }

    public JSONObject putOpt(String key, Object value) throws JSONException {
        if (key != null && value != null) {
            put(key, value);
        }
        return this;
    }

    /**
     * Adds a value under a key: the first value is stored as it is, further values turn it into
     * an array.
     */
    public JSONObject accumulate(String key, Object value) throws JSONException {
        Object o = opt(key);
        if (o == null) {
            // A JSONArray given as the first value is nested inside a new array, so later calls
            // append beside it. For example, accumulate("a",1) stores 1, then accumulate("a",2)
            // stores [1,2].
            put(key, value instanceof JSONArray ? new JSONArray().put(value) : value);
        } else if (o instanceof JSONArray) {
            ((JSONArray) o).put(value);
        } else {
            // A single earlier value is replaced by a two-element array holding the old and new
            // values.
            put(key, new JSONArray().put(o).put(value));
        }
        return this;
    }

    /**
     * Appends a value to the array under a key, creating the array if needed.
     */
    public JSONObject append(String key, Object value) throws JSONException {
        Object o = opt(key);
        if (o == null) {
            put(key, new JSONArray().put(value));
        } else if (o instanceof JSONArray) {
            ((JSONArray) o).put(value);
        } else {
            // An existing non-array value is not converted here, unlike accumulate.
            throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONArray.");
        }
        return this;
    }

    public Object remove(String key) {
        return map.remove(key);
    }

    public Map<String, Object> toMap() {
        // The nested objects and arrays are converted too, and NULL becomes a Java null in the
        // result.
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            result.put(e.getKey(), unwrap(e.getValue()));
        }
        return result;
    }

    /**
     * True if the other object has the same names with similar values.
     */
    public boolean similar(Object other) {
        if (!(other instanceof JSONObject)) {
            return false;
        }
        JSONObject o = (JSONObject) other;
        // Key sets must match exactly before any value is compared, so differing key counts or
        // names fail early.
        if (!map.keySet().equals(o.map.keySet())) {
            return false;
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            // Values are compared with similarValues, so numbers are matched by numeric value
            // rather than by their Java type.
            if (!similarValues(e.getValue(), o.map.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- text

    @Override
    public String toString() {
        try {
            // Without indentation the text is compact; a JSONException becomes a null result
            // instead of propagating.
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
            throw new JSONException(e);
        }
    }

    void writeTo(Appendable w, int indentFactor, int indent) throws IOException {
        w.append('{');
        boolean first = true;
        // Children are indented one indentFactor deeper. With indentFactor 2, {"a":1} becomes a
        // brace, a line "  \"a\": 1", then a closing brace on its own line.
        int newIndent = indent + indentFactor;
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (!first) {
                w.append(',');
            }
            // A factor of zero or less writes no newlines or spaces, which gives the compact form.
            if (indentFactor > 0) {
                w.append('\n');
                indent(w, newIndent);
            }
            w.append(quote(e.getKey())).append(':');
            if (indentFactor > 0) {
                w.append(' ');
            }
            writeValue(w, e.getValue(), indentFactor, newIndent);
            first = false;
        }
        // The closing newline is written only after at least one entry, so an empty object stays
        // "{}" even when indented.
        if (indentFactor > 0 && !first) {
            w.append('\n');
            indent(w, indent);
        }
        w.append('}');
    }

    static void indent(Appendable w, int n) throws IOException {
        for (int i = 0; i < n; i++) {
            w.append(' ');
        }
    }

    static void writeValue(Appendable w, Object value, int indentFactor, int indent) throws IOException {
        // Both a Java null and NULL are written as the literal null.
        if (value == null || NULL.equals(value)) {
            w.append("null");
        } else if (value instanceof JSONObject) {
            ((JSONObject) value).writeTo(w, indentFactor, indent);
        } else if (value instanceof JSONArray) {
            ((JSONArray) value).writeTo(w, indentFactor, indent);
        } else if (value instanceof JSONAppendable) {
            ((JSONAppendable) value).appendJSON(w);
        } else {
            w.append(valueToString(value));
        }
    }

    // ---------------------------------------------------------------- static helpers

    /**
     * The JSON text of a plain value: quoted for strings, as a literal for numbers and booleans.
     */
    public static String valueToString(Object value) throws JSONException {
        // Strings, Characters, enums and other objects fall through to quote their toString, so
        // 'x' becomes "\"x\"".
        if (value == null || NULL.equals(value)) {
            return "null";
        }
        if (value instanceof Number) {
            return numberToString((Number) value);
        }
        if (value instanceof Boolean || value instanceof JSONObject || value instanceof JSONArray) {
            return value.toString();
        }
        // Raw maps, collections and arrays are wrapped first, so they print as JSON objects and
        // arrays rather than quoted strings.
        if (value instanceof Map || value instanceof Collection || value.getClass().isArray()) {
            return wrap(value).toString();
        }
        return quote(value.toString());
    }

    public static String numberToString(Number number) throws JSONException {
        // The check runs first so that NaN and infinities raise this package's exception before
        // org.json sees them.
        testValidity(number);
        try {
            return org.json.JSONObject.numberToString(number);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    public static String doubleToString(double d) {
        // Unlike numberToString, non-finite values give the literal null here instead of an
        // exception.
        if (Double.isInfinite(d) || Double.isNaN(d)) {
            return "null";
        }
        return numberToString(d);
    }

    public static String quote(String string) {
        return org.json.JSONObject.quote(string);
    }

    public static Object stringToValue(String string) {
        // Unquoted text is typed as by the tokener: "12" gives Integer 12, "null" gives NULL and
        // "abc" stays "abc".
        return string.isEmpty() ? string : JSONTokener.stringToValue(string);
    }

    public static void testValidity(Object o) throws JSONException {
        // Only Double and Float can be non-finite; BigDecimal, Integer and the other number types
        // always pass.
        if (o instanceof Double && (((Double) o).isInfinite() || ((Double) o).isNaN())
                || o instanceof Float && (((Float) o).isInfinite() || ((Float) o).isNaN())) {
            throw new JSONException("JSON does not allow non-finite numbers.");
        }
    }

    /**
     * Turns maps, collections and arrays into JSONObject and JSONArray; a null becomes
     * {@link #NULL}; other values are kept.
     */
    public static Object wrap(Object o) {
        if (o == null) {
            return NULL;
        }
        // These values are kept as they are; a Character is quoted only later, when written.
        if (o instanceof JSONObject || o instanceof JSONArray || o == NULL || o instanceof String
                || o instanceof Number || o instanceof Boolean || o instanceof Character
                || o instanceof JSONAppendable) {
            return o;
        }
        if (o instanceof org.json.JSONObject || o instanceof org.json.JSONArray) {
            // The org.json value is converted through its JSON text, so nested values come back as
            // this package's types.
            return new JSONTokener(o.toString()).nextValue();
        }
        if (o instanceof Map) {
            return new JSONObject((Map<?, ?>) o);
        }
        if (o instanceof Collection) {
            return new JSONArray((Collection<?>) o);
        }
        if (o.getClass().isArray()) {
            return new JSONArray(o);
        }
        // An enum is stored as its constant name, such as "RED".
        if (o instanceof Enum) {
            return ((Enum<?>) o).name();
        }
        // Any other object is stored unchanged and later written as the quoted text of its
        // toString.
        return o;
    }

    static Object unwrap(Object o) {
        if (o instanceof JSONObject) {
            return ((JSONObject) o).toMap();
        }
        if (o instanceof JSONArray) {
            return ((JSONArray) o).toList();
        }
        // NULL and a Java null both come back as a Java null, and plain values pass through.
        return NULL.equals(o) ? null : o;
    }

    static boolean similarValues(Object a, Object b) {
        if (a instanceof JSONObject) {
            return ((JSONObject) a).similar(b);
        }
        if (a instanceof JSONArray) {
            return ((JSONArray) a).similar(b);
        }
        if (a instanceof Number && b instanceof Number) {
            // Numbers are compared through BigDecimal.compareTo, which ignores scale, so Integer 1
            // and Double 1.0 count as similar.
            return toBigDecimal((Number) a).compareTo(toBigDecimal((Number) b)) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Any other type or text gives null, which callers read as "not a boolean".
     */
    static Boolean toBoolean(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof String) {
            if ("true".equalsIgnoreCase((String) o)) {
                return Boolean.TRUE;
            }
            if ("false".equalsIgnoreCase((String) o)) {
                return Boolean.FALSE;
            }
        }
        return null;
    }

    static Number toNumber(Object o) {
        if (o instanceof Number) {
            return (Number) o;
        }
        if (o instanceof String) {
            try {
                // Surrounding spaces are trimmed, so " 42 " gives 42, and text that is not a
                // number gives null instead of throwing.
                return JSONTokener.toNumber(((String) o).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    static BigDecimal toBigDecimal(Number n) {
        if (n instanceof BigDecimal) {
            return (BigDecimal) n;
        }
        if (n instanceof BigInteger) {
            return new BigDecimal((BigInteger) n);
        }
        if (n instanceof Double || n instanceof Float) {
            // Going through the decimal text keeps 0.1 as 0.1 rather than its long binary
            // expansion.
            return new BigDecimal(n.toString());
        }
        // Integer, Long, Short and Byte convert exactly through their long value.
        return BigDecimal.valueOf(n.longValue());
    }
}
