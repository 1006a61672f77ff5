/*
 * Drives JSONStreamReader and JSONLimitStreamReader, pull parsers over a UTF-8 byte stream. The
 * caller advances them with nextState and then reads a key or a typed value. JSONLimitBuilder
 * builds a JSONObject from such a reader, with BuilderLimits capping node count, depth and string
 * length. reader() wraps the text and attaches the limits. A key or value is read after the state
 * that announces it, and a wrong-type read or a broken limit throws JSONParseException.
 */
package com.oracle.determinations.util.json.stream;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONParseException;
import com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState;
import com.oracle.determinations.util.json.stream.JSONStreamReader.ValueType;

class JSONStreamReaderTest {

    private static JSONLimitStreamReader reader(String text, BuilderLimits limits) {
        return new JSONLimitStreamReader(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)),
                                         StandardCharsets.UTF_8).withLimits(limits);
    }

    @Test
    void statesKeysAndTypedValues() {
        JSONStreamReader r = reader("{\"s\":\"x\\ny\",\"i\":42,\"d\":-2.5e1,\"b\":false,\"n\":null,"
                + "\"skip\":{\"a\":[1,{\"b\":2}]},\"unread\":\"v\",\"arr\":[]}", BuilderLimits.secureDefaults());
        // DOCUMENT comes first, before the outer object is entered.
        r.assertNextState(ParseState.DOCUMENT);
        r.assertNextState(ParseState.OBJECT);
        r.assertNextState(ParseState.KEY);
        assertEquals("s", r.nextKey());
        r.assertNextState(ParseState.VALUE);
        assertEquals(ValueType.STRING_VALUE, r.getValueType());
        assertEquals("x\ny", r.nextStringValue());
        // After a value, one nextState moves to the next KEY and another to its VALUE, so each
        // property takes two calls.
        r.nextState();
        assertEquals("i", r.nextKey());
        r.nextState();
        assertEquals(42, r.nextIntValue());
        r.nextState();
        r.nextKey();
        r.nextState();
        // -2.5e1 reads back as -25.0 through the Number form.
        assertEquals(-25.0, r.nextNumberValue().doubleValue());
        r.nextState();
        r.nextKey();
        r.nextState();
        assertFalse(r.nextBooleanValue());
        r.nextState();
        r.nextKey();
        r.nextState();
        assertEquals(ValueType.NULL_VALUE, r.getValueType());
        // The failed read leaves the null in place, so nextNullValue can still read it and returns
        // the shared JSONObject.NULL.
        assertThrows(JSONParseException.class, r::nextStringValue); // a null is no string
        assertSame(JSONObject.NULL, r.nextNullValue());
        r.nextState();
        assertEquals("skip", r.nextKey());
        r.assertNextState(ParseState.OBJECT);
        // Skipping from the start of the skip object stops on its END_OBJECT, and the rest of the
        // outer object is still to be read.
        r.skipToEndStructure();
        r.assertCurrentState(ParseState.END_OBJECT);
        r.assertNextState(ParseState.KEY); // "unread": key and value left unread
        // These two calls pass over the unread key and value.
        r.nextState();
        r.nextState();
        assertEquals("arr", r.nextKey());
        r.assertNextState(ParseState.ARRAY);
        r.assertNextState(ParseState.END_ARRAY);
        r.assertNextState(ParseState.END_OBJECT);
        r.assertNextState(ParseState.END_DOCUMENT);
    }

    @Test
    void emptyBodyAndSyntaxErrors() {
        JSONStreamReader r = reader("  ", BuilderLimits.secureDefaults());
        r.assertNextState(ParseState.DOCUMENT);
        r.assertNextState(ParseState.END_DOCUMENT);

        JSONStreamReader bad = reader("{\"a\" 1}", BuilderLimits.secureDefaults());
        // Three calls reach the KEY of a. The missing colon is only found when the key is read.
        bad.nextState();
        bad.nextState();
        bad.nextState();
        assertThrows(JSONParseException.class, bad::nextKey);

        JSONStreamReader trailing = reader("{} x", BuilderLimits.secureDefaults());
        trailing.nextState();
        trailing.nextState();
        trailing.nextState();
        // Text after the closing brace fails once the reader moves past the end of the document.
        assertThrows(JSONParseException.class, trailing::nextState);

        JSONStreamReader notInt = reader("[1.5]", BuilderLimits.secureDefaults());
        notInt.nextState();
        notInt.nextState();
        notInt.nextState();
        assertThrows(JSONException.class, notInt::nextIntValue);
    }

    @Test
    void limitsStopLargeOrDeepDocuments() {
        BuilderLimits limits = BuilderLimits.secureDefaults();
        // Ten array elements go past the limit of five content nodes.
        limits.setContentNodes(5);
        StringBuilder sb = new StringBuilder("{\"a\":[");
        for (int i = 0; i < 10; i++) {
            sb.append(i > 0 ? "," : "").append(i);
        }
        sb.append("]}");
        JSONLimitStreamReader r = reader(sb.toString(), limits);
        assertThrows(JSONParseException.class, () -> JSONLimitBuilder.buildJSONObject(r, limits));

        BuilderLimits shallow = BuilderLimits.secureDefaults();
        // Four nested objects exceed a depth of three.
        shallow.setDepth(3);
        JSONLimitStreamReader deep = reader("{\"a\":{\"b\":{\"c\":{\"d\":1}}}}", shallow);
        assertThrows(JSONParseException.class, () -> JSONLimitBuilder.buildJSONObject(deep, shallow));

        BuilderLimits shortStrings = BuilderLimits.secureDefaults();
        // Five characters break the limit of four when the value is read, not when its state is
        // reached.
        shortStrings.setStringLength(4);
        JSONLimitStreamReader longString = reader("[\"12345\"]", shortStrings);
        longString.nextState();
        longString.nextState();
        longString.nextState();
        assertThrows(JSONParseException.class, longString::nextStringValue);

        JSONLimitStreamReader ok = reader("{\"a\":[1,2],\"b\":{\"c\":null}}", BuilderLimits.secureDefaults());
        JSONObject built = JSONLimitBuilder.buildJSONObject(ok, BuilderLimits.secureDefaults());
        assertEquals("{\"a\":[1,2],\"b\":{\"c\":null}}", built.toString());
    }

    @Test
    void appendNextStringValueStreamsWithinMaximum() throws Exception {
        JSONStreamReader r = reader("[\"abc\\u0041\",\"toolong\"]", BuilderLimits.secureDefaults());
        r.nextState();
        r.nextState();
        r.nextState();
        StringBuilder out = new StringBuilder();
        // The second argument caps the characters appended. abc plus the escaped A is exactly 4,
        // while toolong has 7 and fails.
        r.appendNextStringValue(out, 4);
        assertEquals("abcA", out.toString());
        r.nextState();
        assertThrows(JSONParseException.class, () -> r.appendNextStringValue(new StringBuilder(), 4));
    }
}
