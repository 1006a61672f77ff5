/*
 * Enumerates auditable operations, each pairing a display text with the AuditOperationGroup it
 * belongs to; text drives toString and fromString lookups, while group drives getOperations
 * filtering.
 */
package com.oracle.determinations.hub.audit;

import java.util.ArrayList;
import java.util.List;

public enum AuditOperation {
    NONE("", AuditOperationGroup.NONE),
    CREATE("Create", AuditOperationGroup.WRITE),
    READ("Read", AuditOperationGroup.READ),
    UPDATE("Update", AuditOperationGroup.WRITE),
    DELETE("Delete", AuditOperationGroup.WRITE),
    AUTHENTICATE("Authenticate", AuditOperationGroup.AUTHENTICATION),
    DOWNLOAD("Download", AuditOperationGroup.READ),
    VALIDATE("Validate", AuditOperationGroup.AUTHENTICATION),
    DISPLAY("Display", AuditOperationGroup.READ),
    LOGIN("Login", AuditOperationGroup.AUTHENTICATION),
    LOGOUT("Logout", AuditOperationGroup.AUTHENTICATION),
    RELEASE("Release", AuditOperationGroup.WRITE),
    INSPECT("Inspect", AuditOperationGroup.READ);

    private final String text;
    private final AuditOperationGroup group;

    AuditOperation(String text, AuditOperationGroup group) {
        this.text = text;
        this.group = group;
    }

    @Override
    public String toString() {
        // Returns the display text, not the constant name, so "Login" round-trips through
        // fromString but valueOf would need "LOGIN".
        return this.text;
    }

    public String getText() {
        return this.text;
    }

    public AuditOperationGroup getGroup() {
        return this.group;
    }

    /**
     * Builds a new list in declaration order, e.g. WRITE gives CREATE, UPDATE, DELETE, RELEASE; a
     * null group matches nothing and yields an empty list.
     */
    public static List<AuditOperation> getOperations(AuditOperationGroup group) {
        final List<AuditOperation> result = new ArrayList<AuditOperation>();
        for (AuditOperation value : AuditOperation.values()) {
            if (value.group == group) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Matches case-insensitively, so "logout" gives LOGOUT; unmatched or null text falls back to
     * NONE instead of throwing.
     */
    public static AuditOperation fromString(String text) {
        for (AuditOperation value : AuditOperation.values()) {
            if (value.text.equalsIgnoreCase(text)) {
                return value;
            }
        }
        return NONE;
    }
}
