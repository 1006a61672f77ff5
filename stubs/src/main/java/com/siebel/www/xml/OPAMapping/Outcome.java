/*
 * Stand-in for Siebel's generated web service classes (Axis WSDL2Java beans of the Policy Automation
 * inbound web services). Siebel CRM is a host that is not rebuilt; these plain beans carry the data
 * the Siebel data adaptor exchanges with the in-memory Siebel stand-in (com.siebel.www.standin).
 */
package com.siebel.www.xml.OPAMapping;

public class Outcome implements java.io.Serializable {
    private String name;
    private String outcomeType;
    private String decisionReportStyle;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOutcomeType() {
        return outcomeType;
    }

    public void setOutcomeType(String outcomeType) {
        this.outcomeType = outcomeType;
    }

    public String getDecisionReportStyle() {
        return decisionReportStyle;
    }

    public void setDecisionReportStyle(String decisionReportStyle) {
        this.decisionReportStyle = decisionReportStyle;
    }
}
