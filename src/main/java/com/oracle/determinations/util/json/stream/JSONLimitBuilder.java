package com.oracle.determinations.util.json.stream;

import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONParseException;
import com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState;

/**
 * Builds {@link JSONObject} and {@link JSONArray} trees from a {@link JSONStreamReader}, within
 * {@link BuilderLimits} on the nesting depth and the number of nodes of the tree built.
 */
public final class JSONLimitBuilder {

    private final JSONStreamReader reader;
    private final BuilderLimits limits;
    private final int baseDepth;
    private long nodes;

    private JSONLimitBuilder(JSONStreamReader reader, BuilderLimits limits) {
        this.reader = reader;
        this.limits = limits == null ? BuilderLimits.noLimits() : limits;
        this.baseDepth = reader.getDepth();
    }

    /**
     * Reads a whole document from a new reader; it must be one object.
     */
    public static JSONObject buildJSONObject(JSONStreamReader reader, BuilderLimits limits) {
        reader.assertNextState(ParseState.DOCUMENT);
        reader.assertNextState(ParseState.OBJECT);
        JSONObject result = buildObjectSubTree(reader, limits);
        reader.assertNextState(ParseState.END_DOCUMENT);
        return result;
    }

    /**
     * Reads a whole document from a new reader; it must be one array.
     */
    public static JSONArray buildJSONArray(JSONStreamReader reader, BuilderLimits limits) {
        reader.assertNextState(ParseState.DOCUMENT);
        reader.assertNextState(ParseState.ARRAY);
        JSONArray result = buildArraySubTree(reader, limits);
        reader.assertNextState(ParseState.END_DOCUMENT);
        return result;
    }

    /**
     * Builds the object the reader has just entered (its state is OBJECT); the reader is left on
     * its END_OBJECT.
     */
    public static JSONObject buildObjectSubTree(JSONStreamReader reader, BuilderLimits limits) {
        reader.assertCurrentState(ParseState.OBJECT);
        return new JSONLimitBuilder(reader, limits).object();
    }

    /**
     * Builds the array the reader has just entered (its state is ARRAY); the reader is left on its
     * END_ARRAY.
     */
    public static JSONArray buildArraySubTree(JSONStreamReader reader, BuilderLimits limits) {
        reader.assertCurrentState(ParseState.ARRAY);
        return new JSONLimitBuilder(reader, limits).array();
    }

    private void count() {
        int depth = reader.getDepth() - baseDepth + 1;
        if (BuilderLimits.exceeds(limits.getDepth(), depth)) {
            throw new JSONParseException("JSON nesting is deeper than " + limits.getDepth(), reader.getParsePosition());
        }
        if (BuilderLimits.exceeds(limits.getContentNodes(), ++nodes)) {
            throw new JSONParseException("JSON content has more than " + limits.getContentNodes() + " nodes",
                                         reader.getParsePosition());
        }
    }

    private JSONObject object() {
        count();
        JSONObject obj = new JSONObject();
        while (reader.nextState() != ParseState.END_OBJECT) {
            reader.assertCurrentState(ParseState.KEY);
            String key = reader.nextKey();
            reader.nextState();
            obj.put(key, value());
        }
        return obj;
    }

    private JSONArray array() {
        count();
        JSONArray arr = new JSONArray();
        while (reader.nextState() != ParseState.END_ARRAY) {
            arr.put(value());
        }
        return arr;
    }

    private Object value() {
        switch (reader.currentState()) {
        case OBJECT:
            return object();
        case ARRAY:
            return array();
        case VALUE:
            count();
            return reader.nextValue();
        default:
            throw new JSONParseException("Expected a value, got " + reader.currentState(), reader.getParsePosition());
        }
    }
}
