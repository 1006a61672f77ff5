/*
 * Stand-in for Siebel's generated web service classes (Axis WSDL2Java beans of the Policy Automation
 * inbound web services). Siebel CRM is a host that is not rebuilt; these plain beans carry the data
 * the Siebel data adaptor exchanges with the in-memory Siebel stand-in (com.siebel.www.standin).
 */
package com.siebel.www.xml.OPASessionData;

public class PolicyAutomationSessionEntity implements java.io.Serializable {
    private String entityInstanceName;
    private String entityName;
    private PolicyAutomationSessionAttribute[] listOfPolicyAutomationSessionAttribute;
    private PolicyAutomationSessionRelationship[] listOfPolicyAutomationSessionRelationship;

    public String getEntityInstanceName() {
        return entityInstanceName;
    }

    public void setEntityInstanceName(String entityInstanceName) {
        this.entityInstanceName = entityInstanceName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public PolicyAutomationSessionAttribute[] getListOfPolicyAutomationSessionAttribute() {
        return listOfPolicyAutomationSessionAttribute;
    }

    public void setListOfPolicyAutomationSessionAttribute(PolicyAutomationSessionAttribute[] listOfPolicyAutomationSessionAttribute) {
        this.listOfPolicyAutomationSessionAttribute = listOfPolicyAutomationSessionAttribute;
    }

    public PolicyAutomationSessionRelationship[] getListOfPolicyAutomationSessionRelationship() {
        return listOfPolicyAutomationSessionRelationship;
    }

    public void setListOfPolicyAutomationSessionRelationship(PolicyAutomationSessionRelationship[] listOfPolicyAutomationSessionRelationship) {
        this.listOfPolicyAutomationSessionRelationship = listOfPolicyAutomationSessionRelationship;
    }
}
