/*
 * Stand-in for Siebel's generated web service classes (Axis WSDL2Java beans of the Policy Automation
 * inbound web services). Siebel CRM is a host that is not rebuilt; these plain beans carry the data
 * the Siebel data adaptor exchanges with the in-memory Siebel stand-in (com.siebel.www.standin).
 */
package com.siebel.www.xml.OPASessionList;

public class PolicyAutomationMapping implements java.io.Serializable {
    private String mappingName2;
    private PolicyAutomationSession[] listOfPolicyAutomationSession;

    public String getMappingName2() {
        return mappingName2;
    }

    public void setMappingName2(String mappingName2) {
        this.mappingName2 = mappingName2;
    }

    public PolicyAutomationSession[] getListOfPolicyAutomationSession() {
        return listOfPolicyAutomationSession;
    }

    public void setListOfPolicyAutomationSession(PolicyAutomationSession[] listOfPolicyAutomationSession) {
        this.listOfPolicyAutomationSession = listOfPolicyAutomationSession;
    }
}
