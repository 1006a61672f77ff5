package com.oracle.determinations.util.json.stream;

import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * A {@link JSONStreamReader} that enforces {@link BuilderLimits} while it reads: nesting depth,
 * the number of objects, arrays and values in the document, and the length of keys and of string
 * values read whole. Going past a limit throws a JSON parse error.
 */
public class JSONLimitStreamReader extends JSONStreamReader {

    private BuilderLimits limits = BuilderLimits.secureDefaults();
    private long nodes;

    public JSONLimitStreamReader(InputStream in, Charset charset) {
        super(in, charset);
    }

    public JSONLimitStreamReader(Reader reader) {
        super(reader);
    }

    /**
     * Sets the limits to enforce and returns this reader.
     */
    public JSONLimitStreamReader withLimits(BuilderLimits limits) {
        this.limits = limits;
        return this;
    }

    public BuilderLimits getLimits() {
        return limits;
    }

    @Override
    protected void countNode(int depth) {
        if (BuilderLimits.exceeds(limits.getDepth(), depth)) {
            throw error("JSON nesting is deeper than " + limits.getDepth());
        }
        if (BuilderLimits.exceeds(limits.getContentNodes(), ++nodes)) {
            throw error("JSON content has more than " + limits.getContentNodes() + " nodes");
        }
    }

    @Override
    protected int keyLimit() {
        return limits.getKeyLength();
    }

    @Override
    protected int stringLimit() {
        return limits.getStringLength();
    }
}
