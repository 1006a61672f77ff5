/*
 * Stand-in for Siebel's generated web service classes (Axis WSDL2Java beans of the Policy Automation
 * inbound web services). Siebel CRM is a host that is not rebuilt; these plain beans carry the data
 * the Siebel data adaptor exchanges with the in-memory Siebel stand-in (com.siebel.www.standin).
 */
package com.oracle.determinations.siebelinbound;

public class PolicyAutomationRetrieveSessionList_Output implements java.io.Serializable {
    private com.siebel.www.xml.OPASessionList.ListOfOpasessionlist listOfOpasessionlist;

    public com.siebel.www.xml.OPASessionList.ListOfOpasessionlist getListOfOpasessionlist() {
        return listOfOpasessionlist;
    }

    public void setListOfOpasessionlist(com.siebel.www.xml.OPASessionList.ListOfOpasessionlist listOfOpasessionlist) {
        this.listOfOpasessionlist = listOfOpasessionlist;
    }
}
