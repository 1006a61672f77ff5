/*
 * Stand-in for the Axis-generated port stub of Siebel's Policy Automation inbound web service. Siebel
 * CRM is not rebuilt: the call is answered by the in-memory stand-in com.siebel.www.standin.SiebelStandIn
 * rather than sent as SOAP.
 */
package com.oracle.determinations.siebelinbound;

import com.siebel.www.standin.SiebelStandIn;

public class PolicyAutomationRetrieveSessionStub extends org.apache.axis.client.Stub implements PolicyAutomationRetrieveSession {

    public PolicyAutomationRetrieveSessionStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        super.cachedEndpoint = endpointURL;
        super.service = service;
    }

    public PolicyAutomationRetrieveSession_Output policyAutomationRetrieveSession(PolicyAutomationRetrieveSession_Input input) throws java.rmi.RemoteException {
        PolicyAutomationRetrieveSession_Output output = new PolicyAutomationRetrieveSession_Output();
        com.siebel.www.xml.OPASessionData.PolicyAutomationSession found = SiebelStandIn.findSession(input.getSession_spcID(),
            input.getAssociated_spcConfig(), input.getObject_spcContext_spcID(), input.getUser_spcID());
        output.setListOfOpasessiondata(found == null ? new com.siebel.www.xml.OPASessionData.PolicyAutomationSession[0]
            : new com.siebel.www.xml.OPASessionData.PolicyAutomationSession[] { found });
        output.setListOfPolicyAutomation(SiebelStandIn.mappingList(found == null ? input.getAssociated_spcConfig() : found.getAssociatedConfiguration()));
        return output;
    }
}
