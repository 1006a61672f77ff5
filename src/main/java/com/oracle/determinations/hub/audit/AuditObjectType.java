package com.oracle.determinations.hub.audit;

import java.util.Objects;

/**
 * Defines the object types used for audit log entries.
 */
public enum AuditObjectType {

    /**
     * The empty text is also what fromString falls back to, so looking up "" returns NONE as well.
     */
    NONE(""),
    VERSION("Version"),
    REFERENCE("Reference"),
    USER("User"),
    API_CLIENT("API Client"),
    SESSION("Session"),
    DEPLOYMENT("Deployment"),
    DEPLOYMENT_INFORMATION("Deployment Information"),
    DEPLOYMENT_VERSION("Deployment Version"),
    DEPLOYMENT_SESSION_USAGE("Deployment Session Usage"),
    DEPLOYMENT_CHANNEL("Deployment Channel"),
    COLLECTION("Collection"),
    DETERMINATIONS_API_STATUS("Determinations API Access"),
    PASSWORD("Password"),
    PASSWORD_POLICIES("Password Policies"),
    IDENTITY_MANAGEMENT_SETTINGS("Identity Management Settings"),
    MESSAGE_LOG("Message Log"),
    CUSTOM_CERTIFICATE("Custom Certificate"),
    CONNECTION("Connection"),
    CONNECTION_METADATA("Connection Metadata"),
    PROJECT("Project"),
    PROJECT_SNAPSHOT("Project Snapshot"),
    PROJECT_VERSION("Project Version"),
    /**
     * The recorded text differs from the constant name: fromString needs "Compiled Project", and
     * "RULEBASE" gives NONE.
     */
    RULEBASE("Compiled Project"),
    STATISTICS_CHART_DATA("Statistics Chart Data"),
    MOBILE_ASSESSMENT("Mobile Assessment"),
    SHARED_SECRET("Shared Secret"),
    SECURITY_TOKEN("Security Token"),
    SERVER_LIST("Server List"),
    ABOUT("About"),
    CONFIGURATION("Configuration"),
    CORS_WHITELIST("CORS Whitelist"),
    NEWS("News"),
    ACTION_LOG("Action Log"),
    IDCS_CONNECTION("IDCS Connection"),
    AUDIT_ENTRY("Audit Entry"),
    HUB_PAGE("Hub Web Page"),
    GSE_PASSWORD("GSE System User Password"),
    OBJECT("Object"),
    BEARER_TOKEN("Bearer Token"),
    CLIENT_CERTIFICATE("Client Certificate"),
    INCLUSION("Inclusion"),
    CHECKPOINT("Checkpoint"),
    DEPLOYMENT_VERSION_SEED_DATA("Deployment Version Seed Data"),
    DEPLOYMENT_VERSION_LOCALES("Deployment Version Locales"),
    OPERATION("Operation"),
    EC_LOGIN_TOKEN("Engagement Cloud Login Token"),
    ;

    private final String text;

    private AuditObjectType(String text) {
        this.text = text;
    }

    /**
     * Gets the text that corresponds to the audit object type, which is the value that will be recorded in
     * an audit log entry.
     *
     * @return some text
     */
    public String getText() {
        // This text is written into audit entries. Changing it makes fromString stop matching the
        // old text.
        return this.text;
    }

    /**
     * Gets a human-readable form of the audit object type, which is the same as the value returned by {@linkplain #getText()},
     * except <tt>null</tt> is mapped to the empty string.
     */
    @Override
    public String toString() {
        // Every constant here passes a non-null literal, so this always equals getText.
        return (this.text == null) ? "" : this.text;
    }

    /**
     * Gets the audit object type for a given text identifier, which matches the value returned by {@linkplain #getText()}.
     *
     * @param text is some text
     *
     * @return an audit object type, or {@linkplain #NONE} if no match can be found
     */
    public static AuditObjectType fromString(String text) {
        // A linear scan with an exact, case-sensitive match: "User" gives USER, while "user" gives
        // NONE. null also gives NONE because no constant's text is null.
        for (AuditObjectType type : values()) {
            if (Objects.equals(type.text, text)) {
                return type;
            }
        }
        return NONE;
    }
}
