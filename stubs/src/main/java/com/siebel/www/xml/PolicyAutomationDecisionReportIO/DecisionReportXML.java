/*
 * Stand-in for Siebel's generated web service classes (Axis WSDL2Java beans of the Policy Automation
 * inbound web services). Siebel CRM is a host that is not rebuilt; these plain beans carry the data
 * the Siebel data adaptor exchanges with the in-memory Siebel stand-in (com.siebel.www.standin).
 */
package com.siebel.www.xml.PolicyAutomationDecisionReportIO;

public class DecisionReportXML implements java.io.Serializable {
    private String id;
    private String configurationName;
    private String fieldName;
    private String objectID;
    private String objectName;
    private String xml;

    public DecisionReportXML() {
    }

    public DecisionReportXML(String id, String configurationName, String fieldName, String objectID, String objectName, String xml) {
        this.id = id;
        this.configurationName = configurationName;
        this.fieldName = fieldName;
        this.objectID = objectID;
        this.objectName = objectName;
        this.xml = xml;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getConfigurationName() {
        return configurationName;
    }

    public void setConfigurationName(String configurationName) {
        this.configurationName = configurationName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getObjectID() {
        return objectID;
    }

    public void setObjectID(String objectID) {
        this.objectID = objectID;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }
}
