/*
 * Stand-in for the Axis-generated port stub of Siebel's Policy Automation inbound web service. Siebel
 * CRM is not rebuilt: the call is answered by the in-memory stand-in com.siebel.www.standin.SiebelStandIn
 * rather than sent as SOAP.
 */
package com.oracle.determinations.siebelinbound;

import com.siebel.www.standin.SiebelStandIn;

public class PolicyAutomationRetrieveMappingStub extends org.apache.axis.client.Stub implements PolicyAutomationRetrieveMapping {

    public PolicyAutomationRetrieveMappingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        super.cachedEndpoint = endpointURL;
        super.service = service;
    }

    public PolicyAutomationRetrieveMapping_Output policyAutomationRetrieveMapping(PolicyAutomationRetrieveMapping_Input input) throws java.rmi.RemoteException {
        PolicyAutomationRetrieveMapping_Output output = new PolicyAutomationRetrieveMapping_Output();
        output.setListOfPolicyAutomation(SiebelStandIn.mappingList(input.getMapping_spcID()));
        return output;
    }
}
