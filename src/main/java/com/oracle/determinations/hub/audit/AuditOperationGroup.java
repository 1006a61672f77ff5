/*
 * Names the coarse categories that AuditOperation values are filed under, each with a display text
 * that fromString matches case-insensitively, returning NONE for unmatched or null input.
 */
package com.oracle.determinations.hub.audit;

public enum AuditOperationGroup {
    NONE(""),
    AUTHENTICATION("Authentication"),
    READ("Read"),
    WRITE("Write");

    private final String text;

    AuditOperationGroup(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public static AuditOperationGroup fromString(String text) {
        for (AuditOperationGroup value : AuditOperationGroup.values()) {
            if (value.text.equalsIgnoreCase(text)) {
                return value;
            }
        }
        return NONE;
    }
}
