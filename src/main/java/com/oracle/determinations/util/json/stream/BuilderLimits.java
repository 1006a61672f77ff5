package com.oracle.determinations.util.json.stream;

/**
 * Limits on JSON read from an untrusted source: how deep structures nest, how many nodes
 * (objects, arrays and values) a document holds, and how long keys and string values may be.
 * A limit of zero or less means no limit.
 */
public class BuilderLimits {

    public static final int DEFAULT_DEPTH = 32;
    public static final int DEFAULT_CONTENT_NODES = 1000;
    public static final int DEFAULT_KEY_LENGTH = 1024;
    public static final int DEFAULT_STRING_LENGTH = 1024 * 1024;

    private int depth;
    private int contentNodes;
    private int keyLength;
    private int stringLength;

    public BuilderLimits(int depth, int contentNodes, int keyLength, int stringLength) {
        this.depth = depth;
        this.contentNodes = contentNodes;
        this.keyLength = keyLength;
        this.stringLength = stringLength;
    }

    /**
     * A new set of limits with the secure defaults, which the caller may change.
     */
    public static BuilderLimits secureDefaults() {
        return new BuilderLimits(DEFAULT_DEPTH, DEFAULT_CONTENT_NODES, DEFAULT_KEY_LENGTH, DEFAULT_STRING_LENGTH);
    }

    /**
     * A new set of limits with none set.
     */
    public static BuilderLimits noLimits() {
        return new BuilderLimits(0, 0, 0, 0);
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getContentNodes() {
        return contentNodes;
    }

    public void setContentNodes(int contentNodes) {
        this.contentNodes = contentNodes;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public void setKeyLength(int keyLength) {
        this.keyLength = keyLength;
    }

    public int getStringLength() {
        return stringLength;
    }

    public void setStringLength(int stringLength) {
        this.stringLength = stringLength;
    }

    static boolean exceeds(int limit, long value) {
        return limit > 0 && value > limit;
    }
}
