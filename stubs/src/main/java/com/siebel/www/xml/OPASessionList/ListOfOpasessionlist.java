/*
 * Stand-in for Siebel's generated web service classes (Axis WSDL2Java beans of the Policy Automation
 * inbound web services). Siebel CRM is a host that is not rebuilt; these plain beans carry the data
 * the Siebel data adaptor exchanges with the in-memory Siebel stand-in (com.siebel.www.standin).
 */
package com.siebel.www.xml.OPASessionList;

public class ListOfOpasessionlist implements java.io.Serializable {
    private PolicyAutomationMapping[] listOfPolicyAutomationMapping;

    public PolicyAutomationMapping[] getListOfPolicyAutomationMapping() {
        return listOfPolicyAutomationMapping;
    }

    public void setListOfPolicyAutomationMapping(PolicyAutomationMapping[] listOfPolicyAutomationMapping) {
        this.listOfPolicyAutomationMapping = listOfPolicyAutomationMapping;
    }
}
