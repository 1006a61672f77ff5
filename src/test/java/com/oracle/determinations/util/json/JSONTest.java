/*
 * Covers the JSON package. It parses text into JSONObject and JSONArray and writes it back, tests
 * typed getters and their failures, and drives JSONWriter, JSONStringer and JSONWalker. JSONWalker
 * reads from a Reader one structure at a time. Each enter must be matched by a leave, and anything
 * left unread is skipped on leaving.
 */
package com.oracle.determinations.util.json;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class JSONTest {

    @Test
    void parseAndWriteRoundTrip() {
        String text = "{\"name\":\"a \\\"b\\\" \\u00e9\",\"n\":12,\"big\":12345678901,\"d\":1.5,"
                + "\"t\":true,\"nothing\":null,\"list\":[1,\"x\",{\"k\":[]}],\"empty\":{}}";
        JSONObject o = new JSONObject(text);
        assertEquals("a \"b\" \u00e9", o.getString("name"));
        assertEquals(12, o.getInt("n"));
        assertEquals(12345678901L, o.getLong("big"));
        assertEquals(1.5, o.getDouble("d"));
        assertTrue(o.getBoolean("t"));
        assertTrue(o.isNull("nothing"));
        assertEquals("x", o.getJSONArray("list").getString(1));
        assertEquals(0, o.getJSONArray("list").getJSONObject(2).getJSONArray("k").length());
        // keys keep their order and the text reads back the same
        assertEquals(text.replace("\\u00e9", "\u00e9"), o.toString());
        assertTrue(o.similar(new JSONObject(o.toString(2))));
    }

    @Test
    void malformedTextAndWrongTypesThrow() {
        assertThrows(JSONException.class, () -> new JSONObject("{\"a\":1"));
        assertThrows(JSONException.class, () -> new JSONObject("{\"a\" 1}"));
        assertThrows(JSONException.class, () -> new JSONArray("[1,2"));
        JSONObject o = new JSONObject("{\"a\":\"text\",\"o\":{}}");
        assertThrows(JSONException.class, () -> o.getInt("a"));
        assertThrows(JSONException.class, () -> o.getJSONArray("o"));
        assertThrows(JSONException.class, () -> o.getString("missing"));
        // The opt getters return a fallback instead of throwing: an empty string when the key is
        // missing, and the given default when the value is not a number.
        assertEquals("", o.optString("missing"));
        assertEquals(7, o.optInt("a", 7));
        assertThrows(JSONException.class, () -> new JSONObject().put("x", Double.NaN));
    }

    @Test
    void putNullRemovesAndSpliceEdits() {
        JSONObject o = new JSONObject().put("a", 1).put("b", 2);
        // Putting null removes the key rather than storing a null.
        o.put("a", (Object) null);
        assertEquals("{\"b\":2}", o.toString());
        JSONArray arr = new JSONArray("[1,2,3]");
        arr.splice(1, 1, "x", "y");
        assertEquals("[1,\"x\",\"y\",3]", arr.toString());
        assertEquals(2, arr.indexOf("y"));
    }

    @Test
    void writerNestsAndChecksOrder() {
        StringWriter out = new StringWriter();
        JSONWriter w = new JSONWriter(out);
        w.object().key("a").value(1).key("list").array().value("x").nullValue().values(java.util.Arrays.asList(true, 2.5))
                .endArray().key("app").value((JSONAppendable) appender -> appender.append("\"raw\"")).endObject();
        assertEquals("{\"a\":1,\"list\":[\"x\",null,true,2.5],\"app\":\"raw\"}", out.toString());
        // A value where a key is expected, or closing an object while an array is open, is
        // refused.
        assertThrows(JSONException.class, () -> new JSONWriter(new StringWriter()).object().value(1));
        assertThrows(JSONException.class, () -> new JSONWriter(new StringWriter()).array().endObject());

        JSONStringer s = new JSONStringer();
        s.array().value("</script>");
        // toString stays null until the outermost structure is closed. The slash after < is then
        // escaped.
        assertNull(s.toString());
        s.endArray();
        assertEquals("[\"<\\/script>\"]", s.toString());
    }

    @Test
    void walkerReadsBatchRequestPieceByPiece() {
        String body = "{\"outcomes\":[\"a\",\"b\"],\"cases\":[{\"@id\":1,\"age\":30,\"kids\":[{\"@id\":\"k1\"}]},"
                + "{\"name\":\"x\",\"@id\":2},7]}";
        JSONWalker w = new JSONWalker(new StringReader(body));
        w.enterRequiredObject();
        assertEquals("outcomes", w.enterProperty());
        w.enterRequiredArray();
        assertEquals("a", w.getStringValue());
        assertEquals("b", w.getStringValue());
        assertFalse(w.hasValue());
        w.leaveArray();
        w.leaveProperty();
        assertEquals("cases", w.enterProperty());
        w.enterRequiredArray();

        assertTrue(w.enterObject());
        assertTrue(w.enterProperty("@id"));
        assertEquals(1, w.getValue());
        w.leaveProperty();
        assertEquals("age", w.enterProperty());
        // Leaving a property without reading its value skips the value.
        w.leaveProperty(); // value not read: skipped
        assertEquals("kids", w.enterProperty());
        // kids holds an array, so getValue fails, and the content must be skipped before the
        // property is left.
        assertThrows(JSONWalkerException.class, w::getValue);
        w.skipPropertyContent();
        w.leaveProperty();
        assertNull(w.enterProperty());
        w.leaveObject();

        assertTrue(w.enterObject());
        // Asking for a named property consumes nothing when the next property has another name, so
        // skipObjectContent can still skip it.
        assertFalse(w.enterProperty("@id")); // first property is "name": nothing consumed
        w.skipObjectContent();
        w.leaveObject();

        // The failed enterObject does not consume the number, so getValue reads 7 next.
        // enterObject then returns false at the end of the array.
        assertThrows(JSONWalkerException.class, w::enterObject); // 7 is not an object
        assertEquals(7, w.getValue());
        assertFalse(w.enterObject());
        w.leaveArray();
        w.leaveProperty();
        w.leaveObject();
    }
}
