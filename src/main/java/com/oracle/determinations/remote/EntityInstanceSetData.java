package com.oracle.determinations.remote;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * {@code EntityInstanceSetData} represent a set of instance objects for an
 * entity.
 */
public final class EntityInstanceSetData implements Serializable {
	
	private static final long serialVersionUID = 5336338329359520125L;
	
	private final String m_EntityName;
	private final SessionData m_Session;
	private final List m_EntityInstances;
	/**
	 * Keyed by instance label. Transient, and rebuilt by readObject from m_EntityInstances, so the
	 * two must hold the same instances.
	 */
	private transient Map m_EntityInstancesByLabel;
	private boolean m_EntityCollected = false; //whether the entity has been collected
	
	// Package-private constructor; instances are created by the data classes of this package
	EntityInstanceSetData(SessionData session, String entityName) {
		m_Session = session;
		m_EntityName = entityName;
		m_EntityInstances = new ArrayList();
		m_EntityInstancesByLabel = new HashMap();
	}
	
	
	public boolean isEntityCollected() {
		return m_EntityCollected;
	}
	
	public void setEntityCollected(boolean entityCollected) {
		m_EntityCollected = entityCollected;
	}
	
	/**
	 * Returns the entity name of this set.
	 * 
	 */
	public String getEntityName() {
		return m_EntityName;
	}
	
	public SessionData getSession() {
		return m_Session;
	}
	
	
	/**
	 * Gets a read only list implementation of EntityInstanceData. You should
	 * use {@code getEntityInstance(String, int)} to get entity instances to
	 * add or update
	 * 
	 */
	public List getEntityInstances() {
		return Collections.unmodifiableList(m_EntityInstances);
	}
	
	
	/**
	 * Returns the number of entity instances in the set.
	 * 
	 */
	public int getEntityInstanceCount() {
		return m_EntityInstances.size();
	}
	
	
	/**
	 * Finds an entity instance with the given label and returns it or
	 * null if not found.
	 * 
	 */
	public EntityInstanceData findEntityInstance(String entityInstanceLabel) {
		return (EntityInstanceData) m_EntityInstancesByLabel.get(entityInstanceLabel);
	}
	
	/**
	 * Creates an entity instance with a unique name
	 */
	public EntityInstanceData createEntityInstance(EntityInstanceData parentEntInst) {
		return createEntityInstance(m_EntityInstances.size(), parentEntInst);
	}
	
	/**
	 * Creates an entity instance with the given label at the end of the set.
	 */
	public EntityInstanceData createEntityInstance(String label, EntityInstanceData parentEntInst) {
		return createEntityInstance(label, m_EntityInstances.size(), parentEntInst);
	}
	
	/**
	 * Creates an entity instance with a unique name at the given index.
	 * 
	 * <p>
	 * The name is made of the entity name and a session counter, and is
	 * unique among the session's instances of this entity.
	 * </p>
	 * 
	 */
	public EntityInstanceData createEntityInstance(int expectedIndex, EntityInstanceData parentEntInst) {
		String trialName;
		do {
			// Each attempt advances the session counter until the label is free session-wide for
			// this entity. For example, entity "child" with count 3 gives "child 3".
			trialName = m_EntityName + " " + Integer.toString(m_Session.nextCount(m_EntityName));
		} while (hasGlobalEntityInstanceLabel(trialName));
		
		EntityInstanceData entInst = new EntityInstanceData(this, parentEntInst, trialName);
		// expectedIndex must be between 0 and the size, otherwise List.add throws.
		m_EntityInstances.add(expectedIndex, entInst);
		addEntityInstanceLabel(entInst);
		return entInst;
	}
	
	
	private void addEntityInstanceLabel(EntityInstanceData data) {
		m_EntityInstancesByLabel.put(data.getInstanceLabel(), data);
		// Registers the label both in this set and session-wide, so uniqueness checks see
		// instances in other sets of the same entity.
		m_Session.addEntityInstance(data);
	}
	
	private void removeEntityInstanceByLabel(String name) {
		m_EntityInstancesByLabel.remove(name);
		m_Session.removeEntityInstanceLabel(m_EntityName, name);
	}
	
	private boolean hasGlobalEntityInstanceLabel(String name) {
		return m_Session.containsEntityInstanceLabel(m_EntityName, name);
	}
	
	/**
	 * Creates an entity instance with the given label at the given index.
	 * 
	 * <p>
	 * This is useful for ordered display of containment records which must
	 * be kept in their ordering by display index.
	 * </p>
	 * 
	 */
	public EntityInstanceData createEntityInstance(String label, int expectedIndex, EntityInstanceData parentEntInst) {
		
		// No uniqueness check is made here. The caller must supply an unused label, or the map
		// entry is overwritten and validate() fails.
		EntityInstanceData entInst = new EntityInstanceData(this, parentEntInst, label);
		m_EntityInstances.add(expectedIndex, entInst);
		addEntityInstanceLabel(entInst);
		return entInst;
	}
	
	/**
	 * Removes the entity instance at the given index, together with its
	 * descendants and its decision reports.
	 */
	public void removeEntityInstanceAt(int index) {
		
		// Only indices from 0 to size - 1 are accepted. Anything else throws, even on an empty
		// set.
		if (index >= 0 && index < m_EntityInstances.size()) {
			EntityInstanceData entInst = (EntityInstanceData) m_EntityInstances.get(index);
			entInst.detach(); // must do this first; removes descendants
			m_EntityInstances.remove(index);
			removeEntityInstanceByLabel(entInst.getInstanceLabel());
			removeInstanceDecisionReports(entInst);
			
		} else {
			
			throw new IndexOutOfBoundsException("Entity instance with index " + index + " cannot be found in instance set");
		}
	}
	
	/**
	 * Removes an entity instance from the set.
	 * 
	 */
	public void removeEntityInstance(EntityInstanceData entInst) {
		// Identity check. A detached instance has a null set and is always rejected.
		if (entInst.getEntityInstanceSet() != this) {
			throw new IllegalArgumentException("Cannot to remove entity instance belonging to another entity instance set");
		}
		
		int index = m_EntityInstances.indexOf(entInst);
		if (index < 0) {
			throw new IllegalStateException("Entity instance '" + entInst.getInstanceLabel() + "' cannot be found in instance set");
		}
		
		entInst.detach(); // must do this first; removes descendants
		m_EntityInstances.remove(index);
		removeEntityInstanceByLabel(entInst.getInstanceLabel());
		removeInstanceDecisionReports(entInst);
	}
	
	
	private void removeInstanceDecisionReports(EntityInstanceData entInst) {
		//Remove the decision reports of the instance
		List decisionReports = m_Session.getDecisionReports();
		List removals = new ArrayList(3);
		for (Object o : decisionReports) {
			DecisionReportData d = (DecisionReportData) o;
			// Matches reports by identity, not by label.
			if (d.getEntityInstance() == entInst) {
				removals.add(d);
			}
		}
		if (!removals.isEmpty()) {
			// we made a separate list so that we don't get a ConcurrentModificationException
			for (Object o : removals) {
				DecisionReportData d = (DecisionReportData) o;
				m_Session.deleteDecisionReport(d);
			}
		}
	}
	
	/**
	 * Gets or creates and entity instance if not found.
	 * 
	 * <p>
	 * If the entity instance does not exist, one is created add the instance
	 * will be created at the end of the collection.
	 * </p>
	 * 
	 */
	public EntityInstanceData getEntityInstance(String entityInstanceLabel, EntityInstanceData parentEntInst) {
		
		EntityInstanceData result = findEntityInstance(entityInstanceLabel);
		
		// creates instance only if necessary!
		result = (result != null ? result : getEntityInstance(entityInstanceLabel, m_EntityInstances.size(), parentEntInst));
		
		return result;
	}
	
	
	/**
	 * Gets or creates and EntityInstanceData for the given instance label.
	 * 
	 * <p>
	 * If the entity instance does not exist, one is created add the instance
	 * will be created at the index if it does not exist yet. This is useful for
	 * ordered display of records which must be kept in their ordering by
	 * display index.
	 * </p>
	 * 
	 */
	public EntityInstanceData getEntityInstance(String entityInstanceLabel, int expectedIndex, EntityInstanceData parentEntInst) {
		// The size itself is allowed and means append.
		if (expectedIndex < 0 || expectedIndex > m_EntityInstances.size()) {
			
			throw new IndexOutOfBoundsException("Entity instance cannot found or added at the given index");
			
		} else if (m_EntityName.equals("global") && m_EntityInstances.size() > 0) {
			
			// There can be one and only one global entity instance
			return (EntityInstanceData) m_EntityInstances.get(0);
			
		} else {
			
			if (expectedIndex < m_EntityInstances.size()) {
				
				EntityInstanceData entInst = (EntityInstanceData) m_EntityInstances.get(expectedIndex);
				
				// found at its stored position
				if (entInst.getInstanceLabel().equals(entityInstanceLabel)) {
					return entInst;
				}
			}
			
			// search for instance with the given label
			for (int i = 0; i != m_EntityInstances.size(); i++) {
				EntityInstanceData entInst = (EntityInstanceData) m_EntityInstances.get(i);
				if (entInst.getInstanceLabel().equals(entityInstanceLabel)) {
					// found but at a different position
					m_EntityInstances.remove(i); // move to the expected position
					// The insert position counts from the list after removal, as in
					// EntityInstanceData.getChildEntityInstanceSet.
					m_EntityInstances.add(Math.min(expectedIndex, m_EntityInstances.size()), entInst);
					return entInst;
				}
			}
			
			// didn't find existing instance, so create one at the expected position
			EntityInstanceData newEntInst = new EntityInstanceData(this, parentEntInst, entityInstanceLabel);
			m_EntityInstances.add(expectedIndex, newEntInst);
			addEntityInstanceLabel(newEntInst);
			
			return newEntInst;
		}
	}
	
	
	/**
	 * Attaches the entity instance to the entity instance set.
	 * 
	 * <p>
	 * An exception is thrown if the instance is already attached, if there is
	 * an existing instance with the same label as the attached instance, or if
	 * the index is out of range.
	 * </p>
	 * 
	 */
	public void reattachEntityInstance(EntityInstanceData entInst, int index) {
		if (entInst.isDetached() == false) {
			throw new IllegalArgumentException("Cannot reattach entity instance because it is already attached");
		}
		// The check is session-wide for this entity, not limited to this set.
		if (hasGlobalEntityInstanceLabel(entInst.getInstanceLabel())) {
			throw new IllegalArgumentException("Cannot reattach entity instance because another entity instance already has the same label");
		}
		
		if (index < 0 || index > m_EntityInstances.size()) {
			throw new IndexOutOfBoundsException("Entity instance cannot reattached at the given index");
		}
		
		// The instance is added to the list and label indexes first, then its owner reference is
		// set.
		m_EntityInstances.add(index, entInst);
		addEntityInstanceLabel(entInst);
		entInst.reattach(this);
	}
	
	/**
	 * Notify the instance set that an entity instance has changed its label.
	 * 
	 * <p>
	 * This method should only be called by the entity instance itself.
	 * </p>
	 * 
	 */
	void changeEntityInstanceLabel(EntityInstanceData entInst, String oldLabel) {
		// The old label is removed before the new one is added, so an unchanged label stays
		// registered.
		removeEntityInstanceByLabel(oldLabel);
		addEntityInstanceLabel(entInst);
	}
	
	/**
	 * Performs basic validation of the state of the instance set.
	 */
	public void validate() {
		// Duplicate labels collapse into one map entry, so a size mismatch reveals them.
		if (m_EntityInstances.size() != m_EntityInstancesByLabel.size()) {
			throw new IllegalStateException("Entity instance collection for " + m_EntityName + " is inconsistent");
		}
		Iterator iterEntityInstances = m_EntityInstances.iterator();
		while (iterEntityInstances.hasNext()) {
			EntityInstanceData entInst = (EntityInstanceData) iterEntityInstances.next();
			if (entInst.getEntityInstanceSet() != this) {
				throw new IllegalStateException("Entity instance " + entInst.getInstanceLabel() + " is in the wrong collection");
			}
			if (m_EntityInstancesByLabel.get(entInst.getInstanceLabel()) != entInst) {
				throw new IllegalStateException("Missing map from entity instance " + entInst.getInstanceLabel());
			}
		}
	}
	
	// Rebuilds the transient label map after deserialization
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		// Restores the list and session, then rebuilds the label map. Every instance is also
		// registered with the session again.
		stream.defaultReadObject();
		m_EntityInstancesByLabel = new HashMap();
		int nCount = m_EntityInstances.size();
		for (int i = 0; i < nCount; i++) {
			EntityInstanceData data = (EntityInstanceData) m_EntityInstances.get(i);
			addEntityInstanceLabel(data);
		}
	}
}
