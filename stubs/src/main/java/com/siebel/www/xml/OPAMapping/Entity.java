/*
 * Stand-in for Siebel's generated web service classes (Axis WSDL2Java beans of the Policy Automation
 * inbound web services). Siebel CRM is a host that is not rebuilt; these plain beans carry the data
 * the Siebel data adaptor exchanges with the in-memory Siebel stand-in (com.siebel.www.standin).
 */
package com.siebel.www.xml.OPAMapping;

public class Entity implements java.io.Serializable {
    private String entity2;
    private String businessComponent;
    private Attribute[] listOfAttribute;
    private Outcome[] listOfOutcome;

    public String getEntity2() {
        return entity2;
    }

    public void setEntity2(String entity2) {
        this.entity2 = entity2;
    }

    public String getBusinessComponent() {
        return businessComponent;
    }

    public void setBusinessComponent(String businessComponent) {
        this.businessComponent = businessComponent;
    }

    public Attribute[] getListOfAttribute() {
        return listOfAttribute;
    }

    public void setListOfAttribute(Attribute[] listOfAttribute) {
        this.listOfAttribute = listOfAttribute;
    }

    public Outcome[] getListOfOutcome() {
        return listOfOutcome;
    }

    public void setListOfOutcome(Outcome[] listOfOutcome) {
        this.listOfOutcome = listOfOutcome;
    }
}
