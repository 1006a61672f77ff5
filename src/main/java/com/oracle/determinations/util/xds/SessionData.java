package com.oracle.determinations.util.xds;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents a set of entity instances to be converted
 * to an XML document or converted back from one. An XDS document represents 
 * the runtime context of a set of entity instances.
 * 
 * @see EntityInstanceData
 * @see RelationshipInstanceData
 * @see DecisionReportData
 */
public final class SessionData implements Serializable
{
	private static final long serialVersionUID = -8991843913820344955L;
	
	/**
	 * Constructor.
	 * 
	 * @param session  the session to be used to retrieve 
	 *                 rulebase and entity information.
	 */
	public SessionData(Session session)
	{
		// Session details are captured once, at construction.
		m_SessionId = session.getSessionId();
		m_SessionCurrentTime = session.getCurrentDateTime();
		m_Locale = session.getLanguage();
		Rulebase rulebase = session.getRulebase();
		m_Rulebase = rulebase.getBaseFileName();
		m_BuildTime = rulebase.getPropertyValue( "__DateTime" );
		// Instance sets are ordered by first reference, not by rulebase order, because a
		// relationship can create its target entity's set early. For example, if A relates to B,
		// B's set and its target instances are created while A is processed. B's own pass later
		// finds them by label.
		Iterator iterEntities = session.getRulebase().getEntities().iterator();
		while (iterEntities.hasNext())
		{
			Entity entity = (Entity)iterEntities.next();
			// This is a find-or-create, so a set already made while resolving a relationship
			// target is reused.
			EntityInstanceSetData entInstSet = getEntityInstanceSet(entity.getName());
			Iterator iterInstances = entity.getEntityInstances(session).iterator();
			while (iterInstances.hasNext())
			{
				EntityInstance instance = (EntityInstance)iterInstances.next();
				// The lookup is by instance name, so a target instance created earlier is reused.
				// There is one object per label.
				EntityInstanceData entInstData = entInstSet.getEntityInstance(instance.getName());
				Iterator iterAttributes = entity.getAttributes().iterator();
				while (iterAttributes.hasNext())
				{
					Attribute attribute = (Attribute)iterAttributes.next();
					AttributeInstanceData attrInstData = entInstData.getAttributeInstance(attribute.getName());
					// Every attribute of the entity gets an entry for each instance.
					attrInstData.setValue(attribute.getValue(instance));
					attrInstData.setInferred(attribute.isInferred(instance));
					attrInstData.setText(attribute.getSubstitutedText(instance, SentenceForm.CURRENT));
					attrInstData.setQuestionText(attribute.getSubstitutedText(instance, SentenceForm.QUESTION));
				}
				Iterator iterRelations = entity.getRelationships().iterator();
				while (iterRelations.hasNext())
				{
					Relationship relation = (Relationship)iterRelations.next();
					// A relationship that is neither known nor has any known targets or
					// non-targets gets no entry at all. It is absent rather than recorded as
					// unknown.
					RelationshipInstanceData relInstData = null;
					// The target set is resolved even when no entry is made. As a result, every
					// target entity gets an instance set.
					EntityInstanceSetData targetEntInstSet = getEntityInstanceSet(relation.getTargetEntity().getName());
					if (relation.isKnown(instance))
					{
						relInstData = entInstData.getRelationshipInstance(relation.getName());
						List newTargets = new ArrayList();
						Iterator targetIter = relation.getAllTargets(instance).iterator();
						while (targetIter.hasNext())
						{
							EntityInstance ei = (EntityInstance)targetIter.next();
							EntityInstanceData dataInst = targetEntInstSet.getEntityInstance(ei.getName());
							newTargets.add(dataInst);
						}
						// setUserSet does not touch the changed flag, so its order relative to
						// setKnown does not matter.
						relInstData.setUserSet(relation.isUserSet(instance));
						relInstData.setKnown(newTargets);
					}
    				else if (relation.getKnownTargets(instance).size() > 0 || relation.getKnownNotTargets(instance).size() > 0)
					{
						// A partly known relationship is recorded through setUnknown with its
						// known targets and non-targets, never as uncertain.
						relInstData = entInstData.getRelationshipInstance(relation.getName());
						List newKnownTargets = new ArrayList();
						Iterator targetIter = relation.getKnownTargets(instance).iterator();
						while (targetIter.hasNext())
						{
							EntityInstance ei = (EntityInstance)targetIter.next();
							newKnownTargets.add(targetEntInstSet.getEntityInstance(ei.getName()));
						}
						List newKnownNotTargets = new ArrayList();
						Iterator notTargetIter = relation.getKnownNotTargets(instance).iterator();
						while (notTargetIter.hasNext())
						{
							EntityInstance ei = (EntityInstance)notTargetIter.next();
							newKnownNotTargets.add(targetEntInstSet.getEntityInstance(ei.getName()));
						}
						relInstData.setUnknown(newKnownTargets, newKnownNotTargets);
						relInstData.setUserSet(relation.isUserSet(instance));
					}
					if (relInstData != null)
					{
						// The inferred flag is only applied where an entry exists. setUncertain is
						// never called here, so its inferred check does not arise.
						relInstData.setInferred(relation.isInferred());
					}
				}
			}
		}
	}
	/**
	 * Gets the unique identifier of the session from which this {@code SessionData} was constructed.
	 * 
	 * @return the unique identifier of the session from which this {@code SessionData} was constructed.
	 */
	public String getSessionUuid()
	{
		return m_SessionId;
	}
	/**
	 * Finds or creates an entity instance set to store entity instance data.
	 * 
	 * @param entityName  the name of the entity whose entity instance set is required.
	 * 
	 * @return the entity instance set that represents the entity {@code entityName}.  If
	 *         none exists in this {@code SessionData} instance, then it is created.
	 */
	public EntityInstanceSetData getEntityInstanceSet(String entityName)
	{
		// This is a linear find-or-create. New sets are appended and are owned by this object.
		EntityInstanceSetData entInstSet = findEntityInstanceSet(entityName);
		if (entInstSet == null)
		{
			entInstSet = new EntityInstanceSetData(this, entityName);
			m_Entities.add(entInstSet);
		}
		return entInstSet;
	}
	/**
	 * Finds or creates an entity instance set to store entity instance data at a given position.
	 * If an entity instance set that stores the specified entity name already exists at another
	 * index, then the existing entity instance set is moved to the specified index.
	 * 
	 * @param entityName     the name of the entity whose entity instance set is required.
	 * @param expectedIndex  the position at which the entity instance set is expected.
	 * 
	 * @return the entity instance set that represents the entity {@code entityName}.  If
	 *         none exists in this {@code SessionData} instance, then it is created.
	 * 
	 * @throws IllegalArgumentException  if {@code expectedIndex} is negative or greater than the number
	 *                                   of entity instance sets in this {@code SessionData} object.
	 * 
	 * @see #getEntityInstanceSet(String)
	 */
	public EntityInstanceSetData getEntityInstanceSet(String entityName, int expectedIndex)
	{
		// The allowed range is 0 to size inclusive, where size means append.
		if (expectedIndex >= 0 && expectedIndex <= m_Entities.size())
		{
			// Check whether the entity instance set at this index is the wanted one
			if (expectedIndex < m_Entities.size())
			{
				EntityInstanceSetData entInstSet = (EntityInstanceSetData)m_Entities.get(expectedIndex);
				// entityName must be non-null, because equals is called on it.
				if (entityName.equals(entInstSet.getEntityName()))
				{
					return entInstSet;
				}
			}
			
			// Find the instance in the existing list
			for (int i = 0; i < m_Entities.size(); i++)
			{
				EntityInstanceSetData entInstSet = (EntityInstanceSetData)m_Entities.get(i);
				if (entityName.equals(entInstSet.getEntityName()))
				{
					// The existing set is moved, not recreated, and keeps its instances. Example:
					// with sets [A, B, C], asking for C at index 0 gives [C, A, B].
					m_Entities.remove(i);
					m_Entities.add(Math.min(expectedIndex, m_Entities.size()), entInstSet);
					return entInstSet;
				}
			}
			
			// No correct instance exists - create and insert one
			EntityInstanceSetData newEntInstSet = new EntityInstanceSetData(this, entityName);
			m_Entities.add(expectedIndex, newEntInstSet);
			return newEntInstSet;
		}
		else
		{
			throw new IllegalArgumentException("Expected index is out of range for entity instance set");
		}
	}
	/**
	 * Finds an instance set that stores entity instance data.  If the instance set does not
	 * exist, then {@code null} is returned.
	 * 
	 * @param entityName  the name of the entity whose instance set is required.
	 * 
	 * @return the entity instance set that represents the entity {@code entityName}, or
	 *         {@code null} if none exists in this {@code SessionData} instance.
	 */
	public EntityInstanceSetData findEntityInstanceSet(String entityName)
	{
		// The first match by name wins. A null name throws NullPointerException once any set
		// exists.
		Iterator iterEntities = m_Entities.iterator();
		while (iterEntities.hasNext())
		{
			EntityInstanceSetData entInstSet = (EntityInstanceSetData)iterEntities.next();
			if (entityName.equals(entInstSet.getEntityName()))
			{
				return entInstSet;
			}
		}
		return null;
	}
	/**
	 * Gets all of the entity instance sets contained within this {@code SessionData} object.
	 * 
	 * @return all of the entity instance sets contained within this {@code SessionData} object.
	 */
	public List getEntityInstanceSets()
	{
		return Collections.unmodifiableList(m_Entities);
	}
	/**
	 * Gets the total number of instance sets contained within this {@code SessionData} object.
	 * 
	 * @return the total number of instance sets contained within this {@code SessionData} object.
	 */
	public int getEntityInstanceSetCount()
	{
		return m_Entities.size();
	}
	/**
	 * Gets the array of decision reports contained inside this {@code SessionData} object.
	 * 
	 * @return the array of decision reports contained inside this {@code SessionData} object.
	 */
	public List getDecisionReports()
	{
		return Collections.unmodifiableList(m_DecisionReports);
	}
	/**
	 * Gets the total number of decision reports contained inside this {@code SessionData} object.
	 * 
	 * @return the total number of decision reports contained inside this {@code SessionData} object.
	 */
	public int getDecisionReportCount()
	{
		return m_DecisionReports.size();
	}
	/**
	 * Deletes all existing decision reports.
	 */
	public void clearDecisionReports()
	{
		// Only decision reports are cleared; entity instance sets are kept.
		m_DecisionReports.clear();
	}
	/**
	 * Creates a {@link DecisionReportData} object to store decision report for an attribute instance.
	 * 
	 * @param entInst        the entity instance to which the attribute instance belongs.
	 * @param itemName       the name of the item (attribute, etc.) whose decision report is to be generated.
	 * @param type           the {@link DecisionReportNodeType} that represents the type of the decision report node to be generated.
	 *                          
	 * @return a newly-initialized {@link DecisionReportData} object.
	 */
	public DecisionReportData createDecisionReport(EntityInstanceData entInst, String itemName, DecisionReportNodeType type)
	{
		// The defaults span the whole timeline, from the earliest to the latest change point.
		return createDecisionReport(entInst, itemName, type, YearMonthDay.EARLIEST, YearMonthDay.LATEST);
	}
	/**
	 * Finds or creates a {@link DecisionReportData} object to store decision report for an attribute instance.
	 * 
	 * @param entInst        the entity instance to which the attribute instance belongs.
	 * @param itemName       the name of the item (attribute, etc.) whose decision report is to be generated.
	 * @param type           the {@link DecisionReportNodeType} that represents the type of the decision report node to be generated.
	 *                          
	 * @return the {@link DecisionReportData} object that describes the decision report of the attribute instance.
	 */
	public DecisionReportData getDecisionReport(EntityInstanceData entInst, String itemName, DecisionReportNodeType type)
	{
		return getDecisionReport(entInst, itemName, type, YearMonthDay.EARLIEST, YearMonthDay.LATEST);
	}
	/**
	 * Creates a {@link DecisionReportData} object to store decision report for an attribute instance.
	 * 
	 * @param entInst         the entity instance to which the attribute instance belongs.
	 * @param name            the name of the item (attribute, etc.) whose decision report is to be generated.
	 * @param type            the {@link DecisionReportNodeType} that represents the type of the decision report node to be generated.
	 * @param startRelevance  the simulation date on which the item has "first become known."
	 * @param endRelevance    the simulation date on which the item had "stopped becoming known."
	 *                          
	 * @return the newly-initialized {@link DecisionReportData} object that describes the decision report of the attribute instance.
	 */
	public DecisionReportData createDecisionReport(EntityInstanceData entInst, String name, DecisionReportNodeType type, YearMonthDay startRelevance, YearMonthDay endRelevance)
	{
		DecisionReportData newReport = new DecisionReportData(entInst, name, type, startRelevance, endRelevance);
		// This always appends, even when an equal report exists. getDecisionReport reuses a
		// matching one instead.
		m_DecisionReports.add(newReport);
		return newReport;
	}
	/**
	 * Finds or creates a {@link DecisionReportData} object to store decision report for an attribute instance.
	 * 
	 * @param entInst         the entity instance to which the attribute instance belongs.
	 * @param itemName        the name of the item (attribute, etc.) whose decision report is to be generated.
	 * @param type            the {@link DecisionReportNodeType} that represents the type of the decision report node to be generated.
	 * @param startRelevance  the simulation date on which the item has "first become known."
	 * @param endRelevance    the simulation date on which the item had "stopped becoming known."
	 *                          
	 * @return the {@link DecisionReportData} object that describes the decision report of the attribute instance.
	 */
	public DecisionReportData getDecisionReport(EntityInstanceData entInst, String itemName, DecisionReportNodeType type, YearMonthDay startRelevance, YearMonthDay endRelevance)
	{
		int size = m_DecisionReports.size();
		for (int i=0; i<size; i++)
		{
			DecisionReportData data = (DecisionReportData)m_DecisionReports.get(i);

			// Reports are matched by instance label, not by object identity. A report for another
			// instance with the same label also matches.
			if (data.getEntityInstance().getInstanceLabel().equals(entInst.getInstanceLabel()) && data.getDecisionReportType() == type )
			{
				// The name compared depends on the report type: the attribute name for attribute
				// reports, the relationship name for relationship reports. For any other type,
				// only a report with neither name matches. Both relevance dates must also be
				// equal.
				if (    ((data.getDecisionReportType() == DecisionReportNodeType.Attribute) ? data.getAttributeName().equals(itemName) : 
							(data.getDecisionReportType() == DecisionReportNodeType.Relationship ) ? data.getRelationshipName().equals(itemName) :
						(data.getRelationshipName() == null && data.getAttributeName() == null))
					&&	data.getRelevantStartDate().equals(startRelevance) 
					&& 	data.getRelevantEndDate().equals(endRelevance))
				{
					 return data;
				}
			}
		}
		// When nothing matches, a report is created and appended. Repeated calls with the same
		// keys then return this first report.
		DecisionReportData newReport = new DecisionReportData(entInst, itemName, type, startRelevance, endRelevance);
		m_DecisionReports.add(newReport);
		return newReport;
	}
	/**
	 * Gets the {@link Date} of the current simulation time of the session.
	 * 
	 * @return the {@link Date} of the current simulation time of the session.
	 */
	public Date getSessionCurrentTime()
	{
		return m_SessionCurrentTime;
	}
	/**
	 * Gets the locale of the {@link SessionData} object.
	 *  
	 * @return the locale of the {@link SessionData} object.
	 */
	public String getLocale()
	{
		return m_Locale;
	}
	/**
	 * Gets the archive name of the rulebase of the {@link SessionData} object.
	 *  
	 * @return the archive name of the rulebase of the {@link SessionData} object.
	 */
	public String getRulebase()
	{
	    return m_Rulebase;
	}
	/**
	 * Gets the build date/time of the rulebase of the {@link SessionData} object.
	 *  
	 * @return the build date/time of the rulebase of the {@link SessionData} object.
	 */
	public String getBuildTime()
	{
	    return m_BuildTime;
	}
	/**
	 * An array of {@link EntityInstanceSetData} objects housed within this {@code SessionData} instance.
	 */
	private final List m_Entities = new ArrayList();
	/**
	 * An array of {@link DecisionReportData} objects housed within this {@code SessionData} instance.
	 */
	private final List m_DecisionReports = new ArrayList();
	/**
	 * The engine session ID from which this {@code SessionData} object was created.
	 */
	private final String m_SessionId;
	/**
	 * The archive name of the rulebase of the client SessionData object.
	 */
	private String m_Rulebase;
	/**
	 * The locale of the client SessionData object.
	 */
	private String m_Locale;
	/**
	 * The date/time of the current simulation time of the source session.
	 */
	private Date m_SessionCurrentTime;
	/**
	 * The build date/time of the rulebase.
	 */
	private final String m_BuildTime; 
}
