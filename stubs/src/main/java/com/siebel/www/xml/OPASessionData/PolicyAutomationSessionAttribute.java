/*
 * Stand-in for Siebel's generated web service classes (Axis WSDL2Java beans of the Policy Automation
 * inbound web services). Siebel CRM is a host that is not rebuilt; these plain beans carry the data
 * the Siebel data adaptor exchanges with the in-memory Siebel stand-in (com.siebel.www.standin).
 */
package com.siebel.www.xml.OPASessionData;

public class PolicyAutomationSessionAttribute implements java.io.Serializable {
    private String attributeName;
    private String attributeDataType;
    private String attributeValue;
    private String isInferred;
    private PolicyAutomationSessionChangepoint[] listOPolicyAutomationSessionChangepoint;

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public String getAttributeDataType() {
        return attributeDataType;
    }

    public void setAttributeDataType(String attributeDataType) {
        this.attributeDataType = attributeDataType;
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    public void setAttributeValue(String attributeValue) {
        this.attributeValue = attributeValue;
    }

    public String getIsInferred() {
        return isInferred;
    }

    public void setIsInferred(String isInferred) {
        this.isInferred = isInferred;
    }

    public PolicyAutomationSessionChangepoint[] getListOPolicyAutomationSessionChangepoint() {
        return listOPolicyAutomationSessionChangepoint;
    }

    public void setListOPolicyAutomationSessionChangepoint(PolicyAutomationSessionChangepoint[] listOPolicyAutomationSessionChangepoint) {
        this.listOPolicyAutomationSessionChangepoint = listOPolicyAutomationSessionChangepoint;
    }
}
