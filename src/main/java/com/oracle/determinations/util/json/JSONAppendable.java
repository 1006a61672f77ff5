package com.oracle.determinations.util.json;

import java.io.IOException;

/**
 * A value that writes its own JSON text (including any quotes) to the output of a
 * {@link JSONWriter}.
 */
public interface JSONAppendable {

    void appendJSON(Appendable appender) throws IOException;
}
