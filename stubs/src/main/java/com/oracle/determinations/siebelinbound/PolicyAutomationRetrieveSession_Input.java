/*
 * Stand-in for Siebel's generated web service classes (Axis WSDL2Java beans of the Policy Automation
 * inbound web services). Siebel CRM is a host that is not rebuilt; these plain beans carry the data
 * the Siebel data adaptor exchanges with the in-memory Siebel stand-in (com.siebel.www.standin).
 */
package com.oracle.determinations.siebelinbound;

public class PolicyAutomationRetrieveSession_Input implements java.io.Serializable {
    private String session_spcID;
    private String associated_spcConfig;
    private String object_spcContext_spcID;
    private String user_spcID;

    public String getSession_spcID() {
        return session_spcID;
    }

    public void setSession_spcID(String session_spcID) {
        this.session_spcID = session_spcID;
    }

    public String getAssociated_spcConfig() {
        return associated_spcConfig;
    }

    public void setAssociated_spcConfig(String associated_spcConfig) {
        this.associated_spcConfig = associated_spcConfig;
    }

    public String getObject_spcContext_spcID() {
        return object_spcContext_spcID;
    }

    public void setObject_spcContext_spcID(String object_spcContext_spcID) {
        this.object_spcContext_spcID = object_spcContext_spcID;
    }

    public String getUser_spcID() {
        return user_spcID;
    }

    public void setUser_spcID(String user_spcID) {
        this.user_spcID = user_spcID;
    }
}
