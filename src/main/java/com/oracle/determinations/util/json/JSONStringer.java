package com.oracle.determinations.util.json;

import java.io.StringWriter;

/**
 * A {@link JSONWriter} into a string: {@link #toString()} gives the text once it is complete.
 */
public class JSONStringer extends JSONWriter {

    public JSONStringer() {
        super(new StringWriter());
    }

    /**
     * The JSON text, or null while the document is not complete.
     */
    @Override
    public String toString() {
        return mode == 'd' ? writer.toString() : null;
    }
}
