/*
 * Holds a binary security token's value with its value-type and encoding-type strings; all three
 * are final, set once at construction and only read back.
 */
package com.oracle.determinations.server.security;

public class WSSBinarySecurityToken {
    private final String token;
    private final String valueType;
    private final String encodingType;

    /**
     * No argument is checked, so nulls are stored and returned as given.
     */
    public WSSBinarySecurityToken(String token, String valueType, String encodingType) {
        this.token = token;
        this.valueType = valueType;
        this.encodingType = encodingType;
    }

    public String getToken() {
        return this.token;
    }

    public String getValueType() {
        return this.valueType;
    }

    public String getEncodingType() {
        return this.encodingType;
    }
}
