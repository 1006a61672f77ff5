/*
 * Stand-in for Siebel's generated web service classes (Axis WSDL2Java beans of the Policy Automation
 * inbound web services). Siebel CRM is a host that is not rebuilt; these plain beans carry the data
 * the Siebel data adaptor exchanges with the in-memory Siebel stand-in (com.siebel.www.standin).
 */
package com.siebel.www.xml.OPAMapping;

public class Mapping implements java.io.Serializable {
    private String mappingName;
    private String decisionSaveType;
    private Entity[] listOfEntity;

    public String getMappingName() {
        return mappingName;
    }

    public void setMappingName(String mappingName) {
        this.mappingName = mappingName;
    }

    public String getDecisionSaveType() {
        return decisionSaveType;
    }

    public void setDecisionSaveType(String decisionSaveType) {
        this.decisionSaveType = decisionSaveType;
    }

    public Entity[] getListOfEntity() {
        return listOfEntity;
    }

    public void setListOfEntity(Entity[] listOfEntity) {
        this.listOfEntity = listOfEntity;
    }
}
