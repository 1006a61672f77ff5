/*
 * Holds web settings: attachment size and name-length limits, a connect API version, a
 * duplicate-email flag, a CORS whitelist, and several enable and disable flags. Values are set
 * through a nested builder whose setters ignore null arguments. Any field never given a non-null
 * value keeps its default: 0 for the ints, false for the booleans, null for the API version, and
 * an empty string for the CORS whitelist. fromJSONObject hands a fresh builder to
 * JSONSerialiser.deserialise to fill from JSON and then calls build. toJSONObject wraps this
 * object in a JSONObject.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.json.JSONObject;

public class RuntimeWDConfiguration {

    private int attachmentMaxMBSingle;
    private int attachmentMaxMBTotal;
    private int attachmentNameMaxChars;
    private String osvcConnectAPIVersion;
    private boolean osvcAllowDuplicateEmails;
    /**
     * Defaults to an empty string rather than null, so getCORSWhitelist returns a non-null value
     * unless the field was set otherwise.
     */
    private String CORSWhitelist = "";
    private boolean isTimeoutWarningEnabled;
    private boolean isEmployeesEnabled;
    private boolean isSessionsDisabled;
    private boolean isUsersDisabled;

    public static RuntimeWDConfigurationBuilder builder() {
        return new RuntimeWDConfigurationBuilder();
    }

    public int getAttachmentMaxMBSingle() {
        return attachmentMaxMBSingle;
    }

    public int getAttachmentMaxMBTotal() {
        return attachmentMaxMBTotal;
    }

    public int getAttachmentNameMaxChars() {
        return attachmentNameMaxChars;
    }

    public String getOSvCConnectAPIVersion() {
        return osvcConnectAPIVersion;
    }
    public boolean getOSvCAllowDuplicateEmails() {
        return osvcAllowDuplicateEmails;
    }

    public String getCORSWhitelist() {
        return CORSWhitelist;
    }

    public boolean isTimeoutWarningEnabled() {
        return isTimeoutWarningEnabled;
    }

    public boolean isEmployeesEnabled(){ return isEmployeesEnabled; }

    public boolean isSessionsDisabled() {
        return isSessionsDisabled;
    }

    public boolean isUsersDisabled(){ return isUsersDisabled; }

    public JSONObject toJSONObject(){
        return new JSONObject(this);
    }

    /**
     * Whatever deserialise does not set through the builder keeps the defaults described on the
     * fields.
     */
    public static RuntimeWDConfiguration fromJSONObject(JSONObject obj){
        RuntimeWDConfigurationBuilder builder = new RuntimeWDConfigurationBuilder();
        JSONSerialiser.deserialise(builder, obj);
        return builder.build();
    }

    public static class RuntimeWDConfigurationBuilder {

        /**
         * This is the single instance that every setter writes into and that build hands out.
         */
        RuntimeWDConfiguration result = new RuntimeWDConfiguration();


        public RuntimeWDConfigurationBuilder setAttachmentMaxMBSingle(Integer maxSingleMB) {
            // A null argument leaves the current value unchanged rather than resetting it. For
            // example, setAttachmentMaxMBSingle(5) followed by setAttachmentMaxMBSingle(null)
            // still yields 5. All the other setters below follow the same rule.
            if(maxSingleMB != null) {
                this.result.attachmentMaxMBSingle = maxSingleMB;
            }
            return this;
        }

        public RuntimeWDConfigurationBuilder setAttachmentMaxMBTotal(Integer maxTotalMB) {
            if(maxTotalMB != null) {
                this.result.attachmentMaxMBTotal = maxTotalMB;
            }
            return this;
        }

        public RuntimeWDConfigurationBuilder setAttachmentNameMaxChars(Integer maxChars) {
            if(maxChars != null) {
                this.result.attachmentNameMaxChars = maxChars;
            }
            return this;
        }

        public RuntimeWDConfigurationBuilder setTimeoutWarningEnabled(Boolean enabled) {
            if(enabled != null) {
                this.result.isTimeoutWarningEnabled = enabled;
            }
            return this;
        }

        public RuntimeWDConfigurationBuilder setCORSWhitelist(String whiteList) {
            if(whiteList != null) {
                this.result.CORSWhitelist = whiteList;
            }
            return this;
        }

        public RuntimeWDConfigurationBuilder setOSvCConnectAPIVersion(String apiVersion) {
            if(apiVersion != null) {
                this.result.osvcConnectAPIVersion = apiVersion;
            }
            return this;
        }
        public RuntimeWDConfigurationBuilder setOSvCAllowDuplicateEmails(Boolean allowDuplicateEmails) {
            if(allowDuplicateEmails != null) {
                this.result.osvcAllowDuplicateEmails = allowDuplicateEmails;
            }
            return this;
        }

        public RuntimeWDConfigurationBuilder setEmployeesEnabled(Boolean enabled) {
            if(enabled != null) {
                this.result.isEmployeesEnabled = enabled;
            }
            return this;
        }

        public RuntimeWDConfigurationBuilder setUsersDisabled(Boolean disabled) {
            if (disabled != null) {
                this.result.isUsersDisabled = disabled;
            }
            return this;
        }

        public RuntimeWDConfigurationBuilder setSessionsDisabled(Boolean disabled) {
            if(disabled != null) {
                this.result.isSessionsDisabled = disabled;
            }
            return this;
        }

        /**
         * Returns the same instance each time, without validation. Setters called on this builder
         * after build therefore change the object already returned.
         */
        public RuntimeWDConfiguration build() {
            return result;
        }
    }

}
