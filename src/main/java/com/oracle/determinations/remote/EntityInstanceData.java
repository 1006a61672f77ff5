package com.oracle.determinations.remote;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * {@code EntityInstanceData} represents an entity instance.
 */
public final class EntityInstanceData implements Serializable {

	/**
	 * Null while detached. detach() clears this and reattach() sets it again, so it cannot be
	 * final.
	 */
	private EntityInstanceSetData m_EntityInstanceSet;
	private EntityInstanceData m_ContainmentParentInst;
	/**
	 * Keyed by attribute name. The map holds at most one instance per name, and entries are
	 * created only by getAttributeInstance.
	 */
	private final Map m_AttributeInstances;
	private final Map m_RelationshipInstances;
	private String m_InstanceLabel;
	private List m_ChildEntities;
	private boolean m_AttChanged;
	private boolean m_RelChanged;
	
	private static final long serialVersionUID = 4881376171155144523L;

	/**
	 * Constructor.
	 * 
	 */
	EntityInstanceData(EntityInstanceSetData entInstSetData, EntityInstanceData containmentParentInst, String label) {
		// The label must not be null because hashCode and the set's label map both depend on it.
		if (label == null )
			throw new IllegalArgumentException("Entity instance label cannot be null");
		if (entInstSetData == null)
			throw new IllegalArgumentException("Entity instance set cannot be null");
		m_EntityInstanceSet = entInstSetData;
		m_AttributeInstances = new HashMap();
		m_RelationshipInstances = new HashMap();
		m_InstanceLabel = label;
		m_AttChanged = false;
		m_RelChanged = false;
		m_ContainmentParentInst = containmentParentInst;
		
		m_ChildEntities = new ArrayList(3);
	}

	/**
	 * Gets the child entity instance set for the given entity, creating it
	 * at the end of the child list if it does not exist yet.
	 * 
	 */
	public EntityInstanceSetData getChildEntityInstanceSet(String entityName) {
		// The new set takes its session from the owning set, so this instance must be attached
		// when a set is created.
		EntityInstanceSetData entInstSet = findChildEntityInstanceSet(entityName);
		if (entInstSet == null) {
			entInstSet = new EntityInstanceSetData(m_EntityInstanceSet.getSession(), entityName);
			m_ChildEntities.add(entInstSet);
		}
		return entInstSet;
	}
	
	/**
	 * Finds a child entity instance set and returns null if not found.
	 * 
	 */
	public EntityInstanceSetData findChildEntityInstanceSet(String entityName) {
		Iterator iterEntities = m_ChildEntities.iterator();
		while (iterEntities.hasNext()) {
			EntityInstanceSetData entInstSet = (EntityInstanceSetData) iterEntities.next();
			// entityName must not be null. A set whose own name is null never matches and raises
			// no error.
			if ( entityName.equals(entInstSet.getEntityName()) )
				return entInstSet;
		}
		return null;
	}

	/**
	 * Gets the child entity instance set for the given entity and keeps it at
	 * the expected index. An existing set found elsewhere is moved to that
	 * index; otherwise a new set is created there.
	 * 
	 */
	public EntityInstanceSetData getChildEntityInstanceSet(String entityName, int expectedIndex) {
		// expectedIndex may equal the size, which appends. With 2 child sets, valid values are 0
		// to 2.
		if (expectedIndex < 0 || expectedIndex > m_ChildEntities.size())
			throw new IllegalArgumentException("Expected index is out of range for entity instance set");
		
		// Fast path for the common case where the set is already in place.
		if(expectedIndex < m_ChildEntities.size()){
			EntityInstanceSetData entInstSet = (EntityInstanceSetData) m_ChildEntities.get(expectedIndex);
			if ( entityName.equals(entInstSet.getEntityName()) )
				return entInstSet;
		}

		for(int i = 0; i < m_ChildEntities.size(); i++){
			EntityInstanceSetData entInstSet = (EntityInstanceSetData) m_ChildEntities.get(i);
			if ( entityName.equals(entInstSet.getEntityName()) ) {
				// The insert position counts from the list after removal. For [A,B,C] with C
				// wanted at 0, C is removed from index 2 and inserted at 0, giving [C,A,B].
				m_ChildEntities.remove(i);
				m_ChildEntities.add(Math.min(expectedIndex, m_ChildEntities.size()), entInstSet);
				return entInstSet;
			}
		}

		EntityInstanceSetData newEntInstSet = new EntityInstanceSetData(m_EntityInstanceSet.getSession(), entityName);
		m_ChildEntities.add(expectedIndex, newEntInstSet);
		return newEntInstSet;
	}

	/**
	 * Gets a read only list of child EntityInstanceSetData.
	 * 
	 */
	public List getChildEntityInstanceSets() {
		// A live read-only view, so later additions and removals show through it.
		return Collections.unmodifiableList(m_ChildEntities);
	}

	/**
	 * Returns the number of child entity instance sets.
	 * 
	 */
	public int getEntityInstanceSetCount() {
		return m_ChildEntities.size();
	}

	/**
	 * Returns the collection of AttributeInstanceData associated to the
	 * entity instance.
	 */
	public Collection getAttributeInstances() {
		// A read-only view over the map values. Iteration order is not defined.
		return Collections.unmodifiableCollection(m_AttributeInstances.values());
	}

	/**
	 * Gets the AttributeInstanceData associated to the entity instance. If
	 * AttributeInstanceData instance does not exist, it will be created
	 * using passed in parameters.
	 */
	public AttributeInstanceData getAttributeInstance(String attrName) {
		// Never returns null. A missing attribute is created and stored, so calling this changes
		// the map.
		AttributeInstanceData attrInst = (AttributeInstanceData) m_AttributeInstances.get(attrName);
		if (attrInst == null) {
			attrInst = new AttributeInstanceData(this, attrName);
			m_AttributeInstances.put(attrName, attrInst);
		}
		return attrInst;
	}

	
	/**
	 * Returns the collection of RelationshipInstanceData associated to the
	 * entity instance.
	 * 
	 * @return read only collection of RelationshipInstanceData. Use
	 *         getRelationshipInstance() and removeRelationshipInstance()
	 *         to change it.
	 */
	public Collection getRelationshipInstances() {
		return Collections.unmodifiableCollection(m_RelationshipInstances.values());
	}

	/**
	 * Gets a RelationshipInstanceData from this entity instance. If there is no
	 * RelationshipInstanceData associated to the relationship, one is created
	 * using passed in parameters.
	 */
	public RelationshipInstanceData getRelationshipInstance(String relName) {
		// Get-or-create, like getAttributeInstance. Use hasRelationshipInstance to test for a
		// relationship without creating one.
		RelationshipInstanceData relInstance = (RelationshipInstanceData) m_RelationshipInstances.get(relName);
		if (relInstance == null) {
			relInstance = new RelationshipInstanceData(this, relName);
			m_RelationshipInstances.put(relName, relInstance);
		}
		return relInstance;
	}

	/**
	 * Returns true if the named RelationshipInstanceData exists
	 */
	public boolean hasRelationshipInstance(String relName) {
		return m_RelationshipInstances.containsKey(relName);
	}
	
	/**
	 * Removes the input RelationshipInstanceData if it exists.
	 * 
	 * @param relInst
	 *            the relationship instance to be removed.
	 */
	public void removeRelationshipInstance(RelationshipInstanceData relInst) {
		// Removes by name, so whatever instance is stored under that name is dropped, even if it
		// is not relInst.
		m_RelationshipInstances.remove(relInst.getRelationshipName());
	}

	public void removeRelationshipInstance(String relName) {
		m_RelationshipInstances.remove(relName);
	}
	
	/**
	 * Returns the entity instance set to which this entity instance belongs.
	 */
	public EntityInstanceSetData getEntityInstanceSet() {
		return m_EntityInstanceSet;
	}

	/**
	 * Returns the label of this entity instance.
	 */
	public String getInstanceLabel() {
		return m_InstanceLabel;
	}

	/**
	 * Set the label of this entity instance.
	 */
	public void setInstanceLabel(String label) {
		// The new label must be assigned before the set is notified, because the set re-registers
		// this instance under getInstanceLabel().
		String oldLabel = m_InstanceLabel;
		m_InstanceLabel = label;
		// A detached instance only changes its own label. No label index is updated.
		if (m_EntityInstanceSet != null) {
			m_EntityInstanceSet.changeEntityInstanceLabel(this, oldLabel);
		}
	}

	/**
	 * Returns true if this instance is not attached to an EntityInstanceSetData
	 */
	public boolean isDetached() {
		return m_EntityInstanceSet == null;
	}

	/**
	 * Detaches this entity instance from the instance set and releases its
	 * children.
	 */
	public void detach() {
		
		//Remove any descendants
		Iterator iterChildren = m_ChildEntities.iterator();
		// Instances are removed from the last index down so the remaining indices stay valid. Each
		// removal detaches that child in turn, so the whole subtree is released.
		while (iterChildren.hasNext()) {
			EntityInstanceSetData childEntity = (EntityInstanceSetData) iterChildren.next();
			for (int j = childEntity.getEntityInstanceCount() - 1; j >= 0; j--) {
				childEntity.removeEntityInstanceAt(j);
			}
		}
		// The child sets are dropped only after all their instances have been removed.
		m_ChildEntities.clear();
		
		//Remove our record of the instance set
		m_EntityInstanceSet = null;
	}

	/**
	 * Re-attaches the entity instance to the given entity instance set.
	 * 
	 */
	public void reattach(EntityInstanceSetData entInstSet) {
		// Only restores the owner reference. Children dropped by detach() are not restored.
		// EntityInstanceSetData.reattachEntityInstance adds the instance back to the set's list
		// and label indexes.
		m_EntityInstanceSet = entInstSet;
	}

	/**
	 * Returns true if this entity instance has any changes.
	 */
	public boolean isChanged() {
		return m_AttChanged || m_RelChanged;
	}

	/**
	 * Returns true if this entity instance has changes in one or more values.
	 */
	public boolean isAttributeChanged() {
		return m_AttChanged;
	}

	/**
	 * Returns true if this entity instance has changes in one or more relationships.
	 */
	public boolean isRelationshipChanged() {
		return m_RelChanged;
	}

	public void setAttributeChanged(boolean attChanged) {
		m_AttChanged = attChanged;
	}

	public void setRelationshipChanged(boolean relChanged) {
		m_RelChanged = relChanged;
	}

	/**
	 * Returns the parent of this child entity instance.
	 */
	public EntityInstanceData getContainmentParent() {
		return m_ContainmentParentInst;
	}

	/**
	 * Returns the hash code of this entity instance, based on its label.
	 */
	@Override
	public int hashCode() {
		// The hash follows the label, so it changes after setInstanceLabel.
		return m_InstanceLabel.hashCode();
	}
	
	/**
	 * Clears the change flags for this entity instance and its descendants.
	 */
	public void clearChangeFlags() {
		
		// Clears only descendants. This instance's own entity, attribute and relationship flags
		// are left unchanged.
		Iterator entIter = m_ChildEntities.iterator();
		while (entIter.hasNext()) {
			EntityInstanceSetData ent = (EntityInstanceSetData)entIter.next();
			Iterator entInstIter = ent.getEntityInstances().iterator();
			while (entInstIter.hasNext()) {
				EntityInstanceData entInst = (EntityInstanceData)entInstIter.next();
				entInst.setAttributeChanged(false);
				entInst.setRelationshipChanged(false);
				Iterator attrInstIter = entInst.getAttributeInstances().iterator();
				while (attrInstIter.hasNext()) {
					AttributeInstanceData attrInst = (AttributeInstanceData)attrInstIter.next();
					attrInst.setChanged(false);
				}
				Iterator relIter = entInst.getRelationshipInstances().iterator();
				while (relIter.hasNext()) {
					RelationshipInstanceData relInst = (RelationshipInstanceData)relIter.next();
					relInst.setChanged(false);
				}
				
				// The recursive call clears the next level down, so the walk is depth-first over
				// the whole subtree.
				entInst.clearChangeFlags(); //recur...
			}
		}
		
	}
	
	/**
	 * Clears the dirty flags for this entity instance and its descendants.
	 */
	public void clearDirtyFlags() {
		
		// Clears only the attributes of descendants. Entity-level change flags and this instance's
		// own attributes are not touched.
		Iterator entIter = m_ChildEntities.iterator();
		while (entIter.hasNext()) {
			EntityInstanceSetData ent = (EntityInstanceSetData)entIter.next();
			Iterator entInstIter = ent.getEntityInstances().iterator();
			while (entInstIter.hasNext()) {
				EntityInstanceData entInst = (EntityInstanceData)entInstIter.next();
				Iterator attrInstIter = entInst.getAttributeInstances().iterator();
				while (attrInstIter.hasNext()) {
					AttributeInstanceData attrInst = (AttributeInstanceData)attrInstIter.next();
					attrInst.setDirty(false);
				}
				entInst.clearDirtyFlags(); //recur...
			}
		}
		
	}

	/**
	 * Drops only the set. Its instances are not detached, and their labels stay registered here
	 * and in the session. A bad index throws IndexOutOfBoundsException.
	 */
	public void removeChildEntityInstanceSetAt(int index){
		m_ChildEntities.remove(index);
	}
}
