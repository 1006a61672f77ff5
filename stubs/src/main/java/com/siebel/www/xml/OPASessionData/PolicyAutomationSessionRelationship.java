/*
 * Stand-in for Siebel's generated web service classes (Axis WSDL2Java beans of the Policy Automation
 * inbound web services). Siebel CRM is a host that is not rebuilt; these plain beans carry the data
 * the Siebel data adaptor exchanges with the in-memory Siebel stand-in (com.siebel.www.standin).
 */
package com.siebel.www.xml.OPASessionData;

public class PolicyAutomationSessionRelationship implements java.io.Serializable {
    private String relationshipName;
    private String relationshipTargetInstanceName;

    public String getRelationshipName() {
        return relationshipName;
    }

    public void setRelationshipName(String relationshipName) {
        this.relationshipName = relationshipName;
    }

    public String getRelationshipTargetInstanceName() {
        return relationshipTargetInstanceName;
    }

    public void setRelationshipTargetInstanceName(String relationshipTargetInstanceName) {
        this.relationshipTargetInstanceName = relationshipTargetInstanceName;
    }
}
