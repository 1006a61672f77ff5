package com.oracle.determinations.util.json;

/**
 * Thrown by {@link JSONWalker} when the content at its position is not what the caller asked for.
 * Nothing is consumed, so the caller can still skip the content.
 */
public class JSONWalkerException extends JSONException {

    private static final long serialVersionUID = 1L;

    public JSONWalkerException(String message) {
        super(message);
    }
}
