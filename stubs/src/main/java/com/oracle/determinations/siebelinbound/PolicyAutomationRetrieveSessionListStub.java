/*
 * Stand-in for the Axis-generated port stub of Siebel's Policy Automation inbound web service. Siebel
 * CRM is not rebuilt: the call is answered by the in-memory stand-in com.siebel.www.standin.SiebelStandIn
 * rather than sent as SOAP.
 */
package com.oracle.determinations.siebelinbound;

import com.siebel.www.standin.SiebelStandIn;

public class PolicyAutomationRetrieveSessionListStub extends org.apache.axis.client.Stub implements PolicyAutomationRetrieveSessionList {

    public PolicyAutomationRetrieveSessionListStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        super.cachedEndpoint = endpointURL;
        super.service = service;
    }

    public PolicyAutomationRetrieveSessionList_Output policyAutomationRetrieveSessionList(PolicyAutomationRetrieveSessionList_Input input) throws java.rmi.RemoteException {
        PolicyAutomationRetrieveSessionList_Output output = new PolicyAutomationRetrieveSessionList_Output();
        output.setListOfOpasessionlist(SiebelStandIn.sessionList(input.getConfiguration_spcName(), input.getUserID()));
        return output;
    }
}
