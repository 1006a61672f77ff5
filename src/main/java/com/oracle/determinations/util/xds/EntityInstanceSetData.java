package com.oracle.determinations.util.xds;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is part of the Oracle Determinations XML Data Structure (XDS). An XDS document represents the runtime context of a set of entity instances.
 */
public final class EntityInstanceSetData implements Serializable
{
	private static final long serialVersionUID = 5336338329359520125L;
	
	/**
	 * (Package access only) Constructor.
	 * 
	 * @param session     the session that owns this instance set.
	 * @param entityName  the new name of the entity.
	 */
	EntityInstanceSetData(SessionData session, String entityName)
	{
		m_Session = session;
		m_EntityName = entityName;
		m_EntityInstances = new ArrayList();
		m_EntityInstancesByLabel = new HashMap();
	}
	/**
	 * Gets the name of the entity whose instances are housed by this entity instance set.
	 * 
	 * @return the name of the entity whose instances are housed by this entity instance set.
	 */
	public String getEntityName()
	{
		return m_EntityName;
	}
	/**
	 * Gets the session that own this entity instance set.
	 * 
	 * @return the session that owns this entity instance set.
	 */
	public SessionData getSession()
	{
		return m_Session;
	}
	/**
	 * Gets a list of all the {@link EntityInstanceData} objects that exist within this entity instance set.
	 * 
	 * @return the collection of entity instances that exist within this entity instance set.
	 */
	public List getEntityInstances()
	{
		// This is a read-only, live view. Its order is the position order kept by the index-based
		// lookup, not creation order.
		return Collections.unmodifiableList(m_EntityInstances);
	}
	/**
	 * Gets the total number of instances of the entity represented by this entity instance set.
	 * 
	 * @return the total number of instances of the entity represented by this entity instance set.
	 */
	public int getEntityInstanceCount()
	{
		return m_EntityInstances.size();
	}
	/**
	 * Finds an entity instance inside this entity instance set that corresponds to the given entity instance label.
	 * 
	 * @return the entity instance that corresponds to the given entity instance label.  If the
	 *         entity instance cannot be found, then {@code null} is returned.
	 * 
	 * @see #getEntityInstance
	 */
	public EntityInstanceData findEntityInstance(String entityInstanceLabel)
	{
		// This is a map lookup only. An unknown label returns null and nothing is created.
		return (EntityInstanceData) m_EntityInstancesByLabel.get(entityInstanceLabel);
	}
	/**
	 * Gets an entity instance inside this entity instance set that corresponds to the given
	 * entity instance label.  If the entity instance cannot be found, then it is created.
	 * 
	 * @param entityInstanceLabel  the label of the entity instance.
	 * 
	 * @return the entity instance that corresponds to the given entity instance label.
	 * 
	 * @see #findEntityInstance
	 */
	public EntityInstanceData getEntityInstance(String entityInstanceLabel)
	{
		EntityInstanceData result = findEntityInstance(entityInstanceLabel);
		// A miss appends, because the expected index passed is the current size. With 3 instances,
		// a new label lands at index 3 and is also registered in the label map.
		result = (result != null) ? result : getEntityInstance(entityInstanceLabel, m_EntityInstances.size(), null);
		return result;
	}
	/*
	 * @see getEntityInstance
	 */
	private EntityInstanceData getEntityInstance(String entityInstanceLabel, int expectedIndex, EntityInstanceData parentEntInst)
	{
		// Do we have a legal index, and if so does it point to the correct entity instance?
		if (expectedIndex >= 0 && expectedIndex <= m_EntityInstances.size())
		{
			// Fast path: when the wanted instance already sits at this position, the list is left
			// unchanged.
			if (expectedIndex < m_EntityInstances.size())
			{
				EntityInstanceData entInst = (EntityInstanceData)m_EntityInstances.get(expectedIndex);
				if (entInst.getInstanceLabel().equals(entityInstanceLabel))
				{
					return entInst;
				}
			}
			
			// Find the instance in the existing list
			for (int i = 0; i != m_EntityInstances.size(); i++)
			{
				EntityInstanceData entInst = (EntityInstanceData)m_EntityInstances.get(i);
				if (entInst.getInstanceLabel().equals(entityInstanceLabel))
				{
					// The instance is moved, not recreated, so references held elsewhere stay
					// valid and the label map needs no update.
					m_EntityInstances.remove(i);
					m_EntityInstances.add(expectedIndex, entInst);
					return entInst;
				}
			}
			
			// No correct instance exists - create and insert one
			EntityInstanceData newEntInst = new EntityInstanceData(this, parentEntInst, entityInstanceLabel);
			// The list and the label map are updated together. findEntityInstance relies on every
			// listed instance also being in the map.
			m_EntityInstances.add(expectedIndex, newEntInst);
			m_EntityInstancesByLabel.put(entityInstanceLabel, newEntInst);
			return newEntInst;
		}
		else
		{
			// Reached when the index is negative or greater than the current number of instances.
			throw new IndexOutOfBoundsException("Entity instance cannot found or added at the given index");
		}
	}
	/**
	 * The label map is transient, so after deserialization it is null until it is rebuilt here
	 * from the list. Without this, findEntityInstance would throw NullPointerException.
	 */
	private void readObject(ObjectInputStream stream)
		throws IOException, ClassNotFoundException
	{
		// Read all fields except for the transient m_EntityInstancesByLabel
		stream.defaultReadObject();
		
		// Reinstantiate it here
		m_EntityInstancesByLabel = new HashMap();
		
		// Cycle through all of the entity instances and add them to the map
		int nCount = m_EntityInstances.size();
		for (int i=0; i<nCount; i++)
		{
			EntityInstanceData data = (EntityInstanceData)m_EntityInstances.get(i);
			m_EntityInstancesByLabel.put(data.getInstanceLabel(), data);
		}
	}
	/**
	 * An array of {@link EntityInstanceData} objects houses within this entity instance set.
	 */
	private final List m_EntityInstances;
	/**
	 * A mapping of entity instance lables to {@link EntityInstanceData} object, for rapid lookup.
	 */
	private transient Map m_EntityInstancesByLabel;
	/**
	 * The session that owns this entity instance set.
	 */
	private final SessionData m_Session;
	/**
	 * The name of the entity that represents this entity instance set.
	 */
	private final String m_EntityName;
	/**
	 * Flag indicating whether the complete entity set of this instance set is present in the session.
	 */
	private boolean m_EntityCollected = false;
}
