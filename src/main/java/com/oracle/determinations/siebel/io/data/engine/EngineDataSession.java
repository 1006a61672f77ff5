/*
 * Adapts an engine session as the root container of the data tree. Types are resolved by name
 * against the session's rulebase, and an unknown type raises IllegalArgumentException. The global
 * entity maps to the session's single global instance. Every other type is treated as a child of
 * that global instance: it is created, listed, marked complete and checked under it. Instances
 * found or created are returned as EngineDataObjectInstance wrappers.
 */
package com.oracle.determinations.siebel.io.data.engine;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.siebel.io.data.DataObjectInstance;
import com.oracle.determinations.siebel.io.data.DataSession;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

/**
 * Implements a DataSession, using an engine Session
 */
public final class EngineDataSession implements DataSession {

	private final Session m_Session;
	/**
	 * Cached at construction so each method can resolve types without going back to the session.
	 */
	private final Rulebase m_Rulebase;

	

	public EngineDataSession(Session session) {
		if (session == null)
			throw new IllegalArgumentException("Session is null");
			
		m_Session = session;
		m_Rulebase = m_Session.getRulebase();
	}
	
	
	/** 
	 * @see com.oracle.determinations.siebel.io.data.DataSession#findObjectInstance(java.lang.String, java.lang.String)
	 */
	public DataObjectInstance findObjectInstance(String type, String identifier) {
		Entity e = m_Rulebase.getEntity(type);
		if (e == null)
			throw new IllegalArgumentException(
					MessageFormat.format(
						"Cannot find entity for type {0}",
						type));

		// The lookup is by instance name. Unlike relationship association, which skips unknown
		// ids, a missing instance here is an error.
		EntityInstance ei = e.getEntityInstance(m_Session, identifier);
		if (ei == null) {
			throw new IllegalArgumentException(
					MessageFormat.format(
							"Cannot find entity instance {0} for entity type {1}",
							identifier,
							type));
		}
		return new EngineDataObjectInstance(ei);
	}


	/**
	 * @see com.oracle.determinations.siebel.io.data.DataSession#createChildObjectInstance(java.lang.String)
	 */
	public DataObjectInstance createChildObjectInstance(String type) {
		Entity e = m_Rulebase.getEntity(type);
		if (e == null)
			throw new IllegalArgumentException(
					MessageFormat.format(
						"Cannot find entity for type {0}",
						type));

		EntityInstance newInstance;
		if (e.isGlobal()) {
			// No instance is created for the global type; repeated calls return wrappers on the
			// same global instance.
			newInstance = m_Session.getGlobalEntityInstance();
		} else {
			// Non-global instances are contained by the global instance, which is where
			// getChildObjectInstances and isComplete look for them.
			newInstance = m_Session.createEntityInstance(e, m_Session.getGlobalEntityInstance());
		}

		return new EngineDataObjectInstance(newInstance);
	}
	

	/**
	 * @see com.oracle.determinations.siebel.io.data.DataSession#markComplete(java.lang.String, boolean)
	 */
	public void markComplete(String type, boolean complete) {

		Entity e = m_Rulebase.getEntity(type);
		if (e == null)
			throw new IllegalArgumentException(
					MessageFormat.format(
						"Cannot find entity for type {0}",
						type));

		// The global entity has no containment to mark
		if (!e.isGlobal()) {
			m_Session.getGlobalEntityInstance().markContainmentComplete(complete, e);
		}
	}
	
	
	/**
	 * @see com.oracle.determinations.siebel.io.data.DataSession#getChildObjectInstances(java.lang.String)
	 */
	public List getChildObjectInstances(String type) {
		Entity e = m_Rulebase.getEntity(type);
		if (e == null)
			throw new IllegalArgumentException(
					MessageFormat.format(
						"Cannot find entity for type {0}",
						type));

		List instances;
		if (e.isGlobal()) {
			// The global type always lists exactly one instance.
			instances = Collections.singletonList(m_Session.getGlobalEntityInstance());
		} else {
			instances = m_Session.getGlobalEntityInstance().getChildren(e);
		}

		return EngineDataUtils.toDataList(instances);
	}
	
	
	/**
	 * @see com.oracle.determinations.siebel.io.data.DataSession#isComplete(java.lang.String)
	 */
	public boolean isComplete(String rootType) {
		Entity e = m_Rulebase.getEntity(rootType);
		if (e == null)
			throw new IllegalArgumentException(
					MessageFormat.format(
						"Cannot find entity for type {0}",
						rootType));

		if (e.isGlobal()) {
			// The global type always reports complete, matching markComplete, which never records
			// a flag for it.
			return true;
		}	

		return m_Session.getGlobalEntityInstance().isContainmentComplete(e);
	}


	/**
	 * @see com.oracle.determinations.siebel.io.data.DataObjectContainer#isRoot()
	 */
	public boolean isRoot() {
		// The session is the root; every object instance returns false here.
		return true;
	}
}
