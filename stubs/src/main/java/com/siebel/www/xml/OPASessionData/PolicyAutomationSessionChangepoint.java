/*
 * Stand-in for Siebel's generated web service classes (Axis WSDL2Java beans of the Policy Automation
 * inbound web services). Siebel CRM is a host that is not rebuilt; these plain beans carry the data
 * the Siebel data adaptor exchanges with the in-memory Siebel stand-in (com.siebel.www.standin).
 */
package com.siebel.www.xml.OPASessionData;

public class PolicyAutomationSessionChangepoint implements java.io.Serializable {
    private String id;
    private String changepointDatetime;
    private String changepointValue;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getChangepointDatetime() {
        return changepointDatetime;
    }

    public void setChangepointDatetime(String changepointDatetime) {
        this.changepointDatetime = changepointDatetime;
    }

    public String getChangepointValue() {
        return changepointValue;
    }

    public void setChangepointValue(String changepointValue) {
        this.changepointValue = changepointValue;
    }
}
