package com.oracle.determinations.util.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * A serializable map from strings to strings, as kept in connector context snapshots.
 */
public class StringMap extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public StringMap() {
        super();
    }

    public StringMap(Map<String, String> map) {
        super(map);
    }
}
