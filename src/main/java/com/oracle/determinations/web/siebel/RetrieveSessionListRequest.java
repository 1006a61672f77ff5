/*
 * Queries Siebel's session-list web service and reads the response as a list of mappings, each
 * holding sessions with a source object ID. The config and user setters fill the input before the
 * first read. getMappings, getSessions and getBusinessObjectID each send the request only if no
 * response is cached yet and then reuse it. Setters called after that first read change nothing
 * until sendRequest is called explicitly.
 */
package com.oracle.determinations.web.siebel;

import com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveSessionListStub;
import com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveSessionList_Input;
import com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveSessionList_Output;
import com.oracle.determinations.web.platform.exceptions.WebDeterminationsException;
import com.siebel.www.xml.OPASessionList.PolicyAutomationMapping;
import com.siebel.www.xml.OPASessionList.PolicyAutomationSession;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis.AxisFault;

final class RetrieveSessionListRequest
	extends SiebelRequest
{
	private final PolicyAutomationRetrieveSessionListStub stub;
	private final PolicyAutomationRetrieveSessionList_Input input;	
	private PolicyAutomationRetrieveSessionList_Output output = null;
	
	public RetrieveSessionListRequest(SiebelProperties config, SiebelCase siebelCase)
	{
		super(config, siebelCase);
		
		try {
			stub = new PolicyAutomationRetrieveSessionListStub(endpoint, service);
			setCredentials(stub);
		}
		catch (AxisFault e) {
			throw new WebDeterminationsException(e);
		}
		
		input = new PolicyAutomationRetrieveSessionList_Input();
	}

	public void sendRequest()
	{
		try {
			output = stub.policyAutomationRetrieveSessionList(input);
		}
		catch (RemoteException e) {
			// The remote error's message is copied into the wrapper so it shows in logs, and the
			// cause is kept.
			throw new WebDeterminationsException("Error trying to call Siebel inbound web service: "
					+ e.getMessage(), e);
		}
	}
	
	/**
	 * Names come back in response order, and duplicate mapping names are kept.
	 */
	public List getMappings()
	{
		if (output == null) sendRequest();

		List<String> mappings = new ArrayList<String>();
		PolicyAutomationMapping[] mappingsArray = output.getListOfOpasessionlist()
				.getListOfPolicyAutomationMapping();
		
		for (int i = 0; i < mappingsArray.length; i++) {
			mappings.add(mappingsArray[i].getMappingName2());
		}
		
		return mappings;
	}
	
	/**
	 * Collects session IDs from every mapping whose name equals mappingName, so mappings sharing a
	 * name pool their sessions. An unknown name yields an empty list.
	 */
	public List getSessions(String mappingName)
	{
		if (output == null) sendRequest();
		
		List<String> sessions = new ArrayList<String>();
		PolicyAutomationMapping[] mappingsArray = output.getListOfOpasessionlist()
				.getListOfPolicyAutomationMapping();		
		
		for (PolicyAutomationMapping currMapping : mappingsArray)
		{
			if (currMapping.getMappingName2().equals(mappingName))
			{
				PolicyAutomationSession[] sessionsForMapping
						= currMapping.getListOfPolicyAutomationSession();
				for (PolicyAutomationSession currSession : sessionsForMapping) {
					sessions.add(currSession.getSessionID());
				}
			}
		}
		
		return sessions;
	}
	
	/**
	 * The whole session-to-object map is rebuilt on every call and then probed. An unknown session
	 * ID returns null.
	 */
	public String getBusinessObjectID(String sessionID)
	{
		if (output == null) sendRequest();
		
		Map sessionsAgainstBusObjIDs = getSessionsBusObjIDs();
		
		return (String)sessionsAgainstBusObjIDs.get(sessionID);
	}
	
	public void setConfigID(String configID)
	{
		input.setConfiguration_spcName(configID);
	}
	
	public void setUserID(String userID)
	{
		input.setUserID(userID);
	}
	
	/**
	 * Flattens all mappings into session ID to source object ID. If the same session ID appears
	 * under two mappings, the later one in response order overwrites the earlier.
	 */
	private Map getSessionsBusObjIDs()
	{
		Map sessionsAgainstBusObjIDs = new HashMap();
				
		PolicyAutomationMapping[] mappingsArray =
			output.getListOfOpasessionlist().getListOfPolicyAutomationMapping();
		
		for (PolicyAutomationMapping currMapping : mappingsArray)
		{
			 PolicyAutomationSession[] sessionsForMapping
					= currMapping.getListOfPolicyAutomationSession();
			 for (PolicyAutomationSession currSession : sessionsForMapping) {
				 
				 sessionsAgainstBusObjIDs.put(
						 currSession.getSessionID(),
						 currSession.getSourceObjectIDValue());
			 }
		}
		
		return sessionsAgainstBusObjIDs;
	}
}
