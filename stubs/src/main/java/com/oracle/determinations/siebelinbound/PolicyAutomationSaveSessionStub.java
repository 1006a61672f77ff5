/*
 * Stand-in for the Axis-generated port stub of Siebel's Policy Automation inbound web service. Siebel
 * CRM is not rebuilt: the call is answered by the in-memory stand-in com.siebel.www.standin.SiebelStandIn
 * rather than sent as SOAP.
 */
package com.oracle.determinations.siebelinbound;

import com.siebel.www.standin.SiebelStandIn;

public class PolicyAutomationSaveSessionStub extends org.apache.axis.client.Stub implements PolicyAutomationSaveSession {

    public PolicyAutomationSaveSessionStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        super.cachedEndpoint = endpointURL;
        super.service = service;
    }

    public PolicyAutomationSaveSession_Output policyAutomationSaveSession(PolicyAutomationSaveSession_Input input) throws java.rmi.RemoteException {
        PolicyAutomationSaveSession_Output output = new PolicyAutomationSaveSession_Output();
        output.setSiebel_spcOperation_spcObject_spcId(
            SiebelStandIn.saveSessions(input.getListOfOpasessiondata(), input.getListOfDecisionReportXML()));
        return output;
    }
}
