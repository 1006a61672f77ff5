/*
 * Wraps Siebel's retrieve-mapping web service. The constructor builds an Axis stub on the
 * inherited endpoint and service, sets credentials on it, and seeds the mapping ID from the case's
 * config ID when there is one. getRetrievedMapping sends the request lazily and caches the
 * response in output.
 */
package com.oracle.determinations.web.siebel;

import com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveMappingStub;
import com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveMapping_Input;
import com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveMapping_Output;
import com.oracle.determinations.web.platform.exceptions.WebDeterminationsException;
import com.siebel.www.xml.OPAMapping.Mapping;

import java.rmi.RemoteException;

import org.apache.axis.AxisFault;

final class RetrieveMappingRequest
	extends SiebelRequest
{
	private final PolicyAutomationRetrieveMappingStub stub;
	private final PolicyAutomationRetrieveMapping_Input input;	
	private PolicyAutomationRetrieveMapping_Output output = null;
	
	public RetrieveMappingRequest(SiebelProperties config, SiebelCase siebelCase)
	{
		super(config, siebelCase);
		
		try {
			// The checked AxisFault is wrapped in an unchecked exception so the constructor
			// declares none.
			stub = new PolicyAutomationRetrieveMappingStub(endpoint, service);
			setCredentials(stub);
		}
		catch (AxisFault e) {
			throw new WebDeterminationsException(e);
		}
		
		input = new PolicyAutomationRetrieveMapping_Input();
		if (this.siebelCase.getConfigID() != null)
		{
			setMappingID(this.siebelCase.getConfigID());
		}
	}
	
	public void sendRequest()
	{
		try {
			output = stub.policyAutomationRetrieveMapping(input);
		}
		catch (RemoteException e) {
			throw new WebDeterminationsException(e);
		}
	}
	
	public void setMappingID(String mapping)
	{
		input.setMapping_spcID(mapping);
	}
	
	public String getMappingID()
	{
		return input.getMapping_spcID();
	}
	
	public Mapping getRetrievedMapping()
	{
		// The request is sent again whenever the cached response lacks a mapping, so each call
		// after an empty reply goes back to the service.
		if ((output == null) || (output.getListOfPolicyAutomation() == null)
				|| (output.getListOfPolicyAutomation().getMapping() == null))
		{
			sendRequest();
		}

		// Null when even the fresh response has no policy automation list.
		if (output.getListOfPolicyAutomation() == null) return null;
		
		return output.getListOfPolicyAutomation().getMapping();
	}
}
