/*
 * Stand-in for Siebel's generated web service classes (Axis WSDL2Java beans of the Policy Automation
 * inbound web services). Siebel CRM is a host that is not rebuilt; these plain beans carry the data
 * the Siebel data adaptor exchanges with the in-memory Siebel stand-in (com.siebel.www.standin).
 */
package com.oracle.determinations.siebelinbound;

public class PolicyAutomationSaveSession_Output implements java.io.Serializable {
    private String siebel_spcOperation_spcObject_spcId;

    public String getSiebel_spcOperation_spcObject_spcId() {
        return siebel_spcOperation_spcObject_spcId;
    }

    public void setSiebel_spcOperation_spcObject_spcId(String siebel_spcOperation_spcObject_spcId) {
        this.siebel_spcOperation_spcObject_spcId = siebel_spcOperation_spcObject_spcId;
    }
}
