package com.oracle.determinations.util.xds;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is part of the Oracle Determinations XML Data Structure (XDS). An XDS document represents the runtime context of a set of entity instances.
 */
public final class EntityInstanceData implements Serializable
{
	private static final long serialVersionUID = 4881376171155144523L;
	
	/**
	 * (Package access only) Constructor.
	 * 
	 * @param entInstSetData  the entity instance set for this entity instance
	 * @param label           the entity instance label
	 * 
	 * @throws IllegalArgumentException  if either {@code entInstSetData} or {@code label} is {@code null}.
	 */
	EntityInstanceData(EntityInstanceSetData entInstSetData, EntityInstanceData containmentParentInst, String label)
	{
		// The label is checked first, so when both arguments are null the label message is thrown.
		// Both checks run before any field is set.
		if (label == null)
		{
			throw new IllegalArgumentException("Entity instance label cannot be null");
		}
		if (entInstSetData == null)
		{
			throw new IllegalArgumentException("Entity instance set cannot be null");
		}
		m_EntityInstanceSet = entInstSetData;
		m_AttributeInstances = new HashMap();
		m_RelationshipInstances = new HashMap();
		m_InstanceLabel = label;
	}
	/**
	 * Gets all attribute instances that exist in this entity instance.
	 * 
	 * @return the collection of all attribute instances that exist in this entity instance.
	 * 
	 * @see #getAttributeInstance
	 */
	public Collection getAttributeInstances()
	{
		// This is a read-only view over the live map values, so it shows attributes added later
		// through getAttributeInstance. Its order follows the hash map, not insertion.
		return Collections.unmodifiableCollection(m_AttributeInstances.values());
	}
	/**
	 * Finds or creates an attribute instance within this entity instance.
	 * 
	 * @param attrName  the name of the attribute.
	 * 
	 * @return the attribute instance that corresponds to the given attribute name.  If the
	 *         attribute instance cannot be found, then it is created.
	 * 
	 * @see #getAttributeInstances
	 */
	public AttributeInstanceData getAttributeInstance(String attrName)
	{
		// This is a find-or-create keyed by name. A second call with the same name returns the
		// same object, so values set on it are kept. Any name not yet seen adds an entry, so a
		// plain lookup also grows the map.
		AttributeInstanceData attrInst = (AttributeInstanceData)m_AttributeInstances.get(attrName);
		if (attrInst == null)
		{
			attrInst = new AttributeInstanceData(this, attrName);
			m_AttributeInstances.put(attrName, attrInst);
		}
		return attrInst;
	}
	/**
	 * Gets all relationship instances that exist in this entity instance.
	 * 
	 * @return the collection of all relationship instances that exist in this entity instance.
	 * 
	 * @see #getRelationshipInstance
	 */
	public Collection getRelationshipInstances()
	{
		return Collections.unmodifiableCollection(m_RelationshipInstances.values());
	}
	/**
	 * Finds or creates a relationship instance within this entity instance.
	 * 
	 * @param relName  the name of the relationship.
	 * 
	 * @return the relationship instance that corresponds to the given relationship name.  If the
	 *         relationship instance cannot be found, then it is created.
	 * 
	 * @see #getRelationshipInstances
	 */
	public RelationshipInstanceData getRelationshipInstance(String relName)
	{
		// Same find-or-create rule as for attributes. A lookup by an unseen name leaves behind a
		// new relationship instance in its default unknown state.
		RelationshipInstanceData relInstance = (RelationshipInstanceData)m_RelationshipInstances.get(relName);
		if (relInstance == null)
		{
			relInstance = new RelationshipInstanceData(this, relName);
			m_RelationshipInstances.put(relName, relInstance);
		}
		return relInstance;
	}
	/**
	 * Gets the entity instance set to which this entity instance belongs.
	 * 
	 * @return the entity instance set to which this entity instance belongs.
	 */
	public EntityInstanceSetData getEntityInstanceSet()
	{
		return m_EntityInstanceSet;
	}
	/**
	 * Gets the label of this entity instance.
	 * 
	 * @return the label of this entity instance.
	 */
	public String getInstanceLabel()
	{
		return m_InstanceLabel;
	}
	/**
	 * Gets a value indicating whether this entity instance has been detached from its
	 * entity instance set, i.e. it no longer has an entity instance set.
	 * 
	 * @return a value indicating whether this entity instance has been detached from
	 *         its entity instance set.
	 */
	public boolean isDetached()
	{
	    return(m_EntityInstanceSet == null);
	}
	/*
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
	    // The hash uses only the label, which the constructor guarantees is non-null. Instances
	    // with equal labels hash alike, even when they belong to different sets.
	    return m_InstanceLabel.hashCode();
	}
	/**
	 * The entity instance set to which this entity instance belongs.
	 */
	private EntityInstanceSetData m_EntityInstanceSet;
	/**
	 * Lookup of {@link AttributeInstanceData} objects within this entity instance.
	 */
	private final Map m_AttributeInstances;
	/**
	 * Lookup of {@link RelationshipInstanceData} objects within this entity instance.
	 */
	private final Map m_RelationshipInstances;
	/**
	 * The instance label of this entity instance.
	 */
	private String m_InstanceLabel;
}
