/*
 * Wraps an engine entity instance so the data layer can walk and fill a tree of objects. Child
 * object types are resolved by name through the rulebase, and fields are resolved by attribute
 * name. Results come back as fresh wrappers: EngineDataObjectInstance for instances and
 * EngineDataFieldInstance for fields, with nothing cached between calls. Parent navigation returns
 * the session adapter for entities without a parent entity and otherwise a wrapper on the
 * containing instance. The "migrated" methods reach one level up and bind fields to the containing
 * instance instead of this one. Relationships are read and written as collections of instance
 * names.
 */
package com.oracle.determinations.siebel.io.data.engine;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.siebel.io.data.DataFieldInstance;
import com.oracle.determinations.siebel.io.data.DataObjectContainer;
import com.oracle.determinations.siebel.io.data.DataObjectInstance;
import com.oracle.determinations.siebel.io.data.DataSession;
import com.oracle.determinations.siebel.io.data.MigratableDataInstance;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/** 
 * Implements a DataObjectInstance object, using a EntityInstance
 */
public final class EngineDataObjectInstance implements DataObjectInstance, MigratableDataInstance {

	private final EntityInstance m_Instance;
	/**
	 * Read once from the instance and used for every attribute, relationship and rulebase lookup
	 * below.
	 */
	private final Entity m_Entity;

	private static final Logger log = Logger.getLogger(EngineDataObjectInstance.class);

	
	public EngineDataObjectInstance(EntityInstance instance) {
		if (instance == null)
			throw new IllegalArgumentException("Entity instance is null");
		
		m_Instance = instance;
		m_Entity = instance.getEntity();
	}
	
	
	/**
	 * @see com.oracle.determinations.siebel.io.data.DataObjectInstance#getSession()
	 */
	public DataSession getSession() {
		// A new session adapter on each call; its constructor reads the session's rulebase.
		return new EngineDataSession(m_Instance.getSession());
	}
	
	
	/**
	 * @see com.oracle.determinations.siebel.io.data.DataObjectInstance#getParent()
	 */
	public DataObjectContainer getParent() {
		// An entity with no parent entity reports the session as its container, which is the only
		// container whose isRoot returns true.
		if (m_Entity.getParentEntity() == null)
			return new EngineDataSession(m_Instance.getSession());
		else
			return new EngineDataObjectInstance(m_Instance.getContainingEntityInstance());
	}
	

	/**
	 * @see com.oracle.determinations.siebel.io.data.DataObjectInstance#getInstanceType()
	 */
	public String getInstanceType() {
		return m_Entity.getName();
	}
	
	
	/** 
	 * @see com.oracle.determinations.siebel.io.data.DataObjectInstance#setIdentifier(java.lang.String)
	 */
	public void setIdentifier(String id) {
		// The identifier is the engine instance name, the same name that findObjectInstance and
		// the relationship methods use to locate instances.
		m_Instance.setName(id);
	}
	
	
	/**
	 * @see com.oracle.determinations.siebel.io.data.DataObjectInstance#getIdentifier()
	 */
	public String getIdentifier() {
		return m_Instance.getName();
	}


	/**
	 * @see com.oracle.determinations.siebel.io.data.MigratableDataInstance#createFieldInstanceOnParentEntityInstance(java.lang.String, java.lang.String, byte)
	 */
	public DataFieldInstance createFieldInstanceOnParentEntityInstance(String parentEntityName,String fieldId, byte valueType) {
		// The field is bound to the containing instance, so values written through it land on the
		// parent rather than on this instance.
		EntityInstance parentEntInst = m_Instance.getContainingEntityInstance();
		// Without a containing instance, fall back to the global entity instance
		if (parentEntInst == null)
			parentEntInst = m_Instance.getSession().getGlobalEntityInstance();

		Attribute attr = parentEntInst.getEntity().getAttribute(fieldId);
		validateFieldInstance(attr, parentEntInst.getEntity().getName(), fieldId, valueType);
		
		
		// An attribute that is already user-set on the parent is refused, so this path can fill a
		// given parent attribute at most once, and a second attempt fails with
		// IllegalArgumentException.
		if (attr.isUserSet(parentEntInst))
			throw new IllegalArgumentException(
					MessageFormat.format(
							 "Attribute ''{0}'' has already been merged into entity ''{1}''. There can only be one instance in " +
				    		 "the Integration Object.",
					attr.getName(),
					parentEntInst.getEntity().getName()));

		return new EngineDataFieldInstance(parentEntInst, attr);
	}
	
	
	/**
	 * @see com.oracle.determinations.siebel.io.data.DataObjectContainer#createFieldInstance(java.lang.String, byte)
	 */
	public DataFieldInstance createFieldInstance(String fieldId, byte valueType) {
		
		// Unlike the parent variant there is no user-set check, so the same field may be created
		// more than once.
		Attribute attr = m_Entity.getAttribute(fieldId);
		validateFieldInstance(attr, m_Entity.getName(), fieldId, valueType);

		return new EngineDataFieldInstance(m_Instance, attr);
	}


	/**
	 * Checks that the attribute exists and that its value type is compatible with the requested one
	 */
	private static void validateFieldInstance(Attribute attr,String entityName, String fieldId, byte targetValueType) {
		if (attr == null)
			throw new IllegalArgumentException(
					MessageFormat.format(
						"Cannot find attribute for name {0} of parent entity {1}",
						fieldId,
						entityName));

		byte actualValueType = attr.getValueType();
		// Types pass if the two bytes share any bit, or else if each has at least one bit inside
		// mask 0x50. Example: actual 0x10 and target 0x40 share no bit, but 0x10&0x50 and
		// 0x40&0x50 are both nonzero, so they pass. Actual 0x01 and target 0x40 share no bit and
		// 0x01&0x50 is 0, so they are rejected. A target of 0 is always rejected.
		if (((actualValueType & targetValueType) == 0) && (((actualValueType & 0x50) == 0) || ((targetValueType & 0x50) == 0)))
			throw new IllegalArgumentException(
				MessageFormat.format(
					"Cannot find attribute with name {0} of the type {1}, found {2}",
					fieldId,
					AttributeType.toString(targetValueType),
					AttributeType.toString(actualValueType)));
	}
	
	
	/**
	 * @see com.oracle.determinations.siebel.io.data.DataObjectContainer#startFields()
	 */
	public void startFields() {}
	
	
	/**
	 * @see com.oracle.determinations.siebel.io.data.DataObjectContainer#endFields()
	 */
	public void endFields() {}

	
	/**
	 * @see com.oracle.determinations.siebel.io.data.MigratableDataInstance#getMigratedFieldInstanceByName(java.lang.String)
	 */
	public DataFieldInstance getMigratedFieldInstanceByName(String name) {
		// The attribute comes from the parent entity's definition and is bound to the containing
		// instance, so reads and writes act on the parent. There is no global-instance fallback
		// and no type check here.
		Attribute attr = m_Entity.getParentEntity().getAttribute(name);
		EntityInstance entityInst = m_Instance.getContainingEntityInstance();

		if (attr == null)
			throw new IllegalArgumentException(
					MessageFormat.format(
						"Cannot find attribute for name {0} of parent entity {1}",
						name,
						m_Entity.getName()));

		return new EngineDataFieldInstance(entityInst, attr);
	}
	

	/**
	 * @see com.oracle.determinations.siebel.io.data.DataObjectContainer#getFieldInstanceByName(java.lang.String)
	 */
	public DataFieldInstance getFieldInstanceByName(String name) {
		Attribute attr = m_Entity.getAttribute(name);

		if (attr == null)
			throw new IllegalArgumentException(
					MessageFormat.format(
						"Cannot find attribute for name {0} of parent entity {1}",
						name,
						m_Entity.getName()));

		return new EngineDataFieldInstance(m_Instance, attr);
	}
	


	/**
	 * @see com.oracle.determinations.siebel.io.data.DataObjectContainer#createChildObjectInstance(java.lang.String)
	 */
	public DataObjectInstance createChildObjectInstance(String type) {
		// The type is looked up across the whole rulebase and is not limited here to children of
		// this entity.
		Entity e = m_Entity.getRulebase().getEntity(type);
		if (e == null)
			throw new IllegalArgumentException(
					MessageFormat.format(
						"Cannot find entity for type {0} of parent entity {1}",
						type,
						m_Entity.getName()));

		// The new instance is created with this instance as its container, which is where
		// getChildObjectInstances and isComplete look for it.
		EntityInstance ei = m_Instance.getSession().createEntityInstance(e, m_Instance);
		return new EngineDataObjectInstance(ei);
	}
	
	
	/**
	 * @see com.oracle.determinations.siebel.io.data.DataObjectContainer#markComplete(java.lang.String, boolean)
	 */
	public void markComplete(String type, boolean complete) {
		Entity e = m_Entity.getRulebase().getEntity(type);
		if (e == null)
			throw new IllegalArgumentException(
					MessageFormat.format(
						"Cannot find entity for type {0} of parent entity {1}",
						type,
						m_Entity.getName()));

		// Sets the completeness flag for children of entity e under this instance; isComplete
		// reads the same flag.
		m_Instance.markContainmentComplete(complete, e);
	}
	
	
	/**
	 * @see com.oracle.determinations.siebel.io.data.DataObjectContainer#getChildObjectInstances(java.lang.String)
	 */
	public List getChildObjectInstances(String type) {
		Entity e = m_Entity.getRulebase().getEntity(type);
		if (e == null)
			throw new IllegalArgumentException(
					MessageFormat.format(
						"Cannot find entity for type {0} of parent entity {1}",
						type,
						m_Entity.getName()));
		
		List instances = m_Instance.getChildren(e);
		// A null child list from the engine becomes an empty list in toDataList.
		return EngineDataUtils.toDataList(instances);
	}
	

	/**
	 * @see com.oracle.determinations.siebel.io.data.DataObjectContainer#isComplete(java.lang.String)
	 */
	public boolean isComplete(String childType) {
		Entity e = m_Entity.getRulebase().getEntity(childType);
		if (e == null)
			throw new IllegalArgumentException(
					MessageFormat.format(
						"Cannot find entity for type {0} of parent entity {1}",
						childType,
						m_Entity.getName()));
		
		return m_Instance.isContainmentComplete(e);
	}
	

	/**
	 * @see com.oracle.determinations.siebel.io.data.DataObjectInstance#associateObjectIdsByRelationship(java.lang.String, java.util.List)
	 */
	public void associateObjectIdsByRelationship(String relationshipName, List targetIds) {
		Relationship rel = m_Entity.getRelationship(relationshipName);
		// An unknown relationship name is ignored without error.
		if (rel != null) {
			Entity targetEnt = rel.getTargetEntity();
			List targetInstances = new ArrayList(targetIds.size());
			for (Iterator it = targetIds.iterator(); it.hasNext(); ) {
				String id = (String)it.next();
				EntityInstance ei = targetEnt.getEntityInstance(m_Instance.getSession(), id);
				// Identifiers with no matching instance are dropped. For ids ["a","b"] where only
				// "a" exists, the relationship is set to one target.
				if (ei != null)
					targetInstances.add(ei);
			}
			rel.setInstance(m_Instance, targetInstances);
		}
	}
	

	/**
	 * @see com.oracle.determinations.siebel.io.data.DataObjectInstance#getObjectIdsByRelationship(java.lang.String)
	 */
	public Collection getObjectIdsByRelationship(String relationshipName) {
		Relationship rel = m_Entity.getRelationship(relationshipName);
		if (rel != null) {
			List targets = rel.getAllTargets(m_Instance);
			if (targets != null) {
				// Names go into a HashSet, so duplicates collapse and target order is lost.
				Set ids = new HashSet(targets.size());
				for (Iterator it = targets.iterator(); it.hasNext();) {
					EntityInstance ei = (EntityInstance)it.next();
					ids.add(ei.getName());
				}
				return Collections.unmodifiableCollection(ids);
			}
		}
		// An unknown relationship or null targets give an empty immutable set rather than null.
		return Collections.EMPTY_SET;
	}


	/**
	 * @see com.oracle.determinations.siebel.io.data.DataObjectContainer#isRoot()
	 */
	public boolean isRoot() {
		// Object instances are never the root; only the session adapter is.
		return false;
	}

}
