/*
 * Stand-in for Siebel's generated web service classes (Axis WSDL2Java beans of the Policy Automation
 * inbound web services). Siebel CRM is a host that is not rebuilt; these plain beans carry the data
 * the Siebel data adaptor exchanges with the in-memory Siebel stand-in (com.siebel.www.standin).
 */
package com.oracle.determinations.siebelinbound;

public class PolicyAutomationRetrieveSessionList_Input implements java.io.Serializable {
    private String configuration_spcName;
    private String userID;

    public String getConfiguration_spcName() {
        return configuration_spcName;
    }

    public void setConfiguration_spcName(String configuration_spcName) {
        this.configuration_spcName = configuration_spcName;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }
}
