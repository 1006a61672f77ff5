/*
 * Stand-in for Siebel's generated web service classes (Axis WSDL2Java beans of the Policy Automation
 * inbound web services). Siebel CRM is a host that is not rebuilt; these plain beans carry the data
 * the Siebel data adaptor exchanges with the in-memory Siebel stand-in (com.siebel.www.standin).
 */
package com.oracle.determinations.siebelinbound;

public class PolicyAutomationRetrieveMapping_Input implements java.io.Serializable {
    private String mapping_spcID;

    public String getMapping_spcID() {
        return mapping_spcID;
    }

    public void setMapping_spcID(String mapping_spcID) {
        this.mapping_spcID = mapping_spcID;
    }
}
