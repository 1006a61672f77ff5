/*
 * Fetches one session's data from Siebel's retrieve-session web service and indexes its entity
 * instances for lookup. Setters fill the input with session, config, object context and user. The
 * first getter sends the request, which rebuilds two indexes from the first session in the
 * response. Attribute and relationship getters resolve an entity instance through the composite
 * key and convert the returned records: attributes with their changepoints into
 * SiebelSessionAttribute objects, and relationships into target names grouped by relationship
 * name.
 */
package com.oracle.determinations.web.siebel;

import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;
import com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveSessionStub;
import com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveSession_Input;
import com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveSession_Output;
import com.siebel.www.xml.OPAMapping.Mapping;
import com.siebel.www.xml.OPASessionData.PolicyAutomationSession;
import com.siebel.www.xml.OPASessionData.PolicyAutomationSessionAttribute;
import com.siebel.www.xml.OPASessionData.PolicyAutomationSessionChangepoint;
import com.siebel.www.xml.OPASessionData.PolicyAutomationSessionEntity;
import com.siebel.www.xml.OPASessionData.PolicyAutomationSessionRelationship;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis.AxisFault;

final class RetrieveSessionRequest
	extends SiebelRequest
{
	private final PolicyAutomationRetrieveSessionStub stub;
	private final PolicyAutomationRetrieveSession_Input input;
	private PolicyAutomationRetrieveSession_Output output = null;
	
	//Hashmap that map sessionEntity names and their instance
	//names with the response entity.
	//key of Map instancesMap is in getInstanceMapKey
	private Map instancesMap;
	
	//Hashmap between sessionEntity names and the list of its
	//instance names. key is the entity name
	private Map instancesIdMap;
	
	public RetrieveSessionRequest(SiebelProperties config, SiebelCase siebelCase)
	{
		super(config, siebelCase);
		try{
			stub = new PolicyAutomationRetrieveSessionStub(endpoint, service);
			setCredentials(stub);
		}
		catch (AxisFault e)
		{
			// The checked AxisFault is rethrown as an unchecked engine exception, so the
			// constructor declares none.
			throw new InterviewEngineException(e);
		}
		input = new PolicyAutomationRetrieveSession_Input();
	}

	public void setSessionID(String sessionID)
	{
		input.setSession_spcID(sessionID);
	}
	
	public void setConfigID(String configID)
	{
		input.setAssociated_spcConfig(configID);
	}
	
	public void setObjectContextID(String objectContextID)
	{
		input.setObject_spcContext_spcID(objectContextID);
	}
	
	public void setUserID(String userID)
	{
		input.setUser_spcID(userID);
	}
	
	public void sendRequest()
	{
		try
		{
			output = stub.policyAutomationRetrieveSession(input);
			// Both indexes are recreated on every send, so a repeated send discards entries from
			// the previous response.
			instancesMap = new HashMap();
			instancesIdMap = new HashMap();
			// Rejects a response with no session, a null first session, or a null entity list. The
			// message echoes all four input values to identify the failed lookup.
			if (output.getListOfOpasessiondata().length == 0 ||
					output.getListOfOpasessiondata()[0]== null || 
					output.getListOfOpasessiondata()[0].getListOfPolicyAutomationSessionEntity() == null )
			{
				throw new InterviewEngineException("Cannot retrieve session - no session with sessionId=" 
						+ input.getSession_spcID()
						+ ", userId=" + input.getUser_spcID()
						+ ", objectId=" + input.getObject_spcContext_spcID() 
						+ ", associatedConfig=" + input.getAssociated_spcConfig()
						);
			}
			       
				// Only the first session is indexed; any further sessions are counted by
				// getSessionCount but never read.
				PolicyAutomationSession sess = output.getListOfOpasessiondata()[0];
				for (PolicyAutomationSessionEntity entity:sess.getListOfPolicyAutomationSessionEntity())
				{
					String key = getInstanceMapKey(entity.getEntityName(), entity.getEntityInstanceName());
					// A repeated name and instance pair aborts the load; for example, two "person"
					// entities both named "p1" collide on key "<person><p1>".
					if (instancesMap.containsKey(key))
					{
						throw new InterviewEngineException("two entities " + entity.getEntityName() + " have the same instance id " + entity.getEntityInstanceName());
					}
					instancesMap.put(key,entity);
					List instanceIds = (List)instancesIdMap.get(entity.getEntityName());
					if (instanceIds == null)
					{
						// Instance names are kept in response order, one list per entity name.
						instanceIds = new ArrayList(1);
						instancesIdMap.put(entity.getEntityName(),instanceIds);
					}
					instanceIds.add(entity.getEntityInstanceName());
				}
		}
		catch (RemoteException e)
		{
			throw new InterviewEngineException(e);
		}		
	}
	
	/**
	 * Null when the response has no policy automation list.
	 */
	public Mapping getMapping()
	{
		if (output == null)
			sendRequest();
		if ( output.getListOfPolicyAutomation()==null)
			return null;		
		return( output.getListOfPolicyAutomation().getMapping() );
	}
	
	/**
	 * 
	 * @return Map<String entityName,List<String entityInstanceName> retrieved.
	 */
	public Map getEntityIds()
	{
		if (output == null)
			sendRequest();
		return instancesIdMap;
	}
	
	/**
	 * Each attribute becomes a SiebelSessionAttribute holding name, value and data type, and each
	 * changepoint is added as a temporal value in response order. An entity with no attributes
	 * gives an empty list.
	 */
	public List getAttributes(String entityName, String entityInstanceName)
	{
		if (output == null)
			sendRequest();
		List attributeList = new ArrayList();
		PolicyAutomationSessionEntity entityInstance = getEntityInstance(entityName,entityInstanceName);
		PolicyAutomationSessionAttribute[] attributes = entityInstance.getListOfPolicyAutomationSessionAttribute();
		if (attributes != null)
		{
			for (PolicyAutomationSessionAttribute attribute:attributes)
			{
				SiebelSessionAttribute returnAttr = new SiebelSessionAttribute(attribute.getAttributeName(),
						attribute.getAttributeValue(),
						attribute.getAttributeDataType());
				
				PolicyAutomationSessionChangepoint[] changePoints = attribute.getListOPolicyAutomationSessionChangepoint();
				if (changePoints != null)
				{
					for (PolicyAutomationSessionChangepoint cp:changePoints)
					{
						returnAttr.addTemporalValue(cp.getChangepointDatetime(), cp.getChangepointValue());
					}
				}
				attributeList.add(returnAttr);
			}
		}
		return attributeList;
	}
	
	/**
	 * Counts every session in the response, including those past the first that are not indexed.
	 */
	public int getSessionCount()
	{
		if (output == null)
			sendRequest();
		return output.getListOfOpasessiondata().length;
	}
	
	/**
	 * Returns null for an unknown source instance, otherwise relationship name to a list of target
	 * instance names. Names are trimmed, so " child" and "child" share a group. For example,
	 * (child,c1), (child,c2), (spouse,s1) give {child=[c1,c2], spouse=[s1]}.
	 */
	public Map getRelationships(String entityName, 
			String sourceEntityInstanceName)
	{
		if (output == null)
			sendRequest();
		Map relationships = new HashMap();
		PolicyAutomationSessionEntity sourceEntity = getEntityInstance(entityName, sourceEntityInstanceName);
		if (sourceEntity == null)
		{
			return null;
		}
		PolicyAutomationSessionRelationship[] opaRelationshipInstances = sourceEntity.getListOfPolicyAutomationSessionRelationship();
		if (opaRelationshipInstances != null)
		{
			for (PolicyAutomationSessionRelationship relationship:opaRelationshipInstances)
			{
				String relName = relationship.getRelationshipName().trim();
				String relTargetInstName = relationship.getRelationshipTargetInstanceName().trim();					
				//if the relationship map for the relationship exists, add to the list
				if (relationships.containsKey(relName))
				{
					((ArrayList)relationships.get(relName)).add(relTargetInstName);
				} else {
					ArrayList list = new ArrayList();
					list.add(relTargetInstName);
					relationships.put(relName,list);
				}
			}
		}
		return relationships;
	}

	/**
	 * Returns null for an unknown pair. It reads instancesMap directly, so the public getters send
	 * the request before calling it.
	 */
	private PolicyAutomationSessionEntity getEntityInstance (String entityName, String entityInstanceName)
	{
		String key = getInstanceMapKey(entityName,entityInstanceName);
		return (PolicyAutomationSessionEntity)instancesMap.get(key);		
	}

	/**
	 * Brackets around both parts keep keys distinct: entity "ab" with instance "c" gives
	 * "<ab><c>", while "a" with "bc" gives "<a><bc>".
	 */
	private static final String getInstanceMapKey(String entityName, String entityInstanceName)
	{
		return "<"+entityName+"><"+entityInstanceName+">";
	}

}
