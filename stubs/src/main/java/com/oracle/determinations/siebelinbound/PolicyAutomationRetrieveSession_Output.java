/*
 * Stand-in for Siebel's generated web service classes (Axis WSDL2Java beans of the Policy Automation
 * inbound web services). Siebel CRM is a host that is not rebuilt; these plain beans carry the data
 * the Siebel data adaptor exchanges with the in-memory Siebel stand-in (com.siebel.www.standin).
 */
package com.oracle.determinations.siebelinbound;

public class PolicyAutomationRetrieveSession_Output implements java.io.Serializable {
    private com.siebel.www.xml.OPASessionData.PolicyAutomationSession[] listOfOpasessiondata;
    private com.siebel.www.xml.OPAMapping.ListOfPolicyAutomation listOfPolicyAutomation;

    public com.siebel.www.xml.OPASessionData.PolicyAutomationSession[] getListOfOpasessiondata() {
        return listOfOpasessiondata;
    }

    public void setListOfOpasessiondata(com.siebel.www.xml.OPASessionData.PolicyAutomationSession[] listOfOpasessiondata) {
        this.listOfOpasessiondata = listOfOpasessiondata;
    }

    public com.siebel.www.xml.OPAMapping.ListOfPolicyAutomation getListOfPolicyAutomation() {
        return listOfPolicyAutomation;
    }

    public void setListOfPolicyAutomation(com.siebel.www.xml.OPAMapping.ListOfPolicyAutomation listOfPolicyAutomation) {
        this.listOfPolicyAutomation = listOfPolicyAutomation;
    }
}
