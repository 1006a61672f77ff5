/*
 * Stand-in for Siebel's generated web service classes (Axis WSDL2Java beans of the Policy Automation
 * inbound web services). Siebel CRM is a host that is not rebuilt; these plain beans carry the data
 * the Siebel data adaptor exchanges with the in-memory Siebel stand-in (com.siebel.www.standin).
 */
package com.siebel.www.xml.OPASessionData;

/**
 * Holds one session's string fields and its array of session entities as plain values. Unlike a
 * generated Axis bean, it has no equals, hashCode or type metadata, so two sessions with the same
 * fields are not equal.
 */
public class PolicyAutomationSession implements java.io.Serializable {
    private String id;
    private String sessionID;
    private String sessionStartTime;
    private String externalIdValue;
    private String userID;
    private String associatedConfiguration;
    private String sourceObjectIDValue;
    private PolicyAutomationSessionEntity[] listOfPolicyAutomationSessionEntity;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getSessionStartTime() {
        return sessionStartTime;
    }

    public void setSessionStartTime(String sessionStartTime) {
        this.sessionStartTime = sessionStartTime;
    }

    public String getExternalIdValue() {
        return externalIdValue;
    }

    public void setExternalIdValue(String externalIdValue) {
        this.externalIdValue = externalIdValue;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getAssociatedConfiguration() {
        return associatedConfiguration;
    }

    public void setAssociatedConfiguration(String associatedConfiguration) {
        this.associatedConfiguration = associatedConfiguration;
    }

    public String getSourceObjectIDValue() {
        return sourceObjectIDValue;
    }

    public void setSourceObjectIDValue(String sourceObjectIDValue) {
        this.sourceObjectIDValue = sourceObjectIDValue;
    }

    public PolicyAutomationSessionEntity[] getListOfPolicyAutomationSessionEntity() {
        return listOfPolicyAutomationSessionEntity;
    }

    public void setListOfPolicyAutomationSessionEntity(PolicyAutomationSessionEntity[] listOfPolicyAutomationSessionEntity) {
        this.listOfPolicyAutomationSessionEntity = listOfPolicyAutomationSessionEntity;
    }
}
