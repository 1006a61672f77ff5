package com.oracle.determinations.hub.audit;

import com.oracle.determinations.util.text.StringUtils;

import java.util.Date;
import java.util.Objects;

/**
 * An audit log entry.
 */
public class AuditEntry {
    private final Date auditDateTime;
    private final int authID;
    private final int objectID;

    private final boolean isGSEUser;

    private final String extension;

    private final String description;
    // Limited to 100 chars
    private final String authName;
    // Limited to 50 chars
    private final String objectType;
    // Limited to 50 chars
    private final String operation;
    private final boolean result;

    // The constructor sets this to -1.
    private int auditID;

    /**
     * A null date throws NullPointerException. IDs below 1 are stored as -1. authName, objectType
     * and operation are cut when longer than their limits, while description and extension are
     * stored whole.
     */
    public AuditEntry(Date auditDateTime, int authID, String authName, String description, String objectType, int objectID,
            String operation, boolean result, String extension, boolean isGSEUser) {
        this.auditDateTime = Objects.requireNonNull(auditDateTime);
        this.authID = limit(authID);
        this.authName = limit(authName, 100);
        this.description = description;
        this.objectType = limit(objectType, 50);
        this.objectID = limit(objectID);
        this.operation = limit(operation, 50);
        this.result = result;
        this.isGSEUser = isGSEUser;
        this.extension = extension;
        this.auditID = -1;
    }

    public Date getDateTime() { return this.auditDateTime; }

    public int getAuthID() {
        return this.authID;
    }

    public String getAuthName() {
        // String getters return "" in place of null, so callers never need a null check.
        return sanitize(this.authName);
    }

    public String getDescription() {
        return sanitize(this.description);
    }

    public String getObjectType() {
        return sanitize(this.objectType);
    }

    public int getObjectID() {
        return this.objectID;
    }

    public String getOperation() { return sanitize(this.operation); }

    public boolean getResult() { return this.result; }

    public boolean getIsGSEUser() { return this.isGSEUser; }

    public String getExtension() { return sanitize(this.extension); }

    public int getID() {
        return this.auditID;
    }

    /**
     * Unlike authID and objectID, the value here is not mapped, so zero or negative IDs are kept
     * as given.
     */
    public void setID(int auditID) {
        this.auditID = auditID;
    }

    private static String sanitize(String text) {
        if (StringUtils.isEmpty(text)) {
            text = "";
        }
        return text;
    }

    /**
     * Limits a string to a specific number of characters, trimming it if necessary.
     *
     * @param text is a string to potentially limit
     * @param length is the maximum number of characters that can be found in the result
     *
     * @return a string with at most the given number of characters
     */
    private static String limit(String text, int length) {
        if ((!StringUtils.isEmpty(text)) && (text.length() > length)) {
            text = text.substring(0, length);
        }
        return text;
    }

    /**
     * Maps non-positive integers to -1.
     *
     * @param id is an integer
     *
     * @return a positive integer, or -1
     */
    private static int limit(int id) {
        // For example, both 0 and -5 become -1, while 7 stays 7.
        return (id < 1) ? -1 : id;
    }
}
