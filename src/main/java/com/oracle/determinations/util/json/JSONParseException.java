package com.oracle.determinations.util.json;

/**
 * A syntax or structure error in JSON text, with the character position where it was found.
 */
public class JSONParseException extends JSONException {

    private static final long serialVersionUID = 1L;

    private final long position;

    public JSONParseException(String message, long position) {
        super(message + " at character " + position);
        this.position = position;
    }

    public long getPosition() {
        return position;
    }
}
