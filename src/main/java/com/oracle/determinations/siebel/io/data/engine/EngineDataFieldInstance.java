/*
 * Adapts one attribute on one entity instance to the data-field interface: every read and write is
 * passed to the attribute with the instance as its target, and the name and value type come from
 * the attribute. When the engine rejects a written value, the ValidationException is rethrown as
 * AttributeValueValidationException carrying the entity, instance and attribute names, the
 * rejected value and the engine's message.
 */
package com.oracle.determinations.siebel.io.data.engine;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.exceptions.ValidationException;
import com.oracle.determinations.siebel.io.data.DataFieldInstance;
import com.oracle.determinations.siebel.io.exception.AttributeValueValidationException;

/** 
 * Implements a DataFieldInstance, using an EntityInstance and an Attribute
 */
public final class EngineDataFieldInstance implements DataFieldInstance {

	private final EntityInstance m_Instance;
	private final Attribute m_Attribute;

	/**
	 * Both references are required because every accessor below dereferences them without further
	 * checks.
	 */
	public EngineDataFieldInstance(EntityInstance instance, Attribute attribute) {
		if (instance == null)
			throw new IllegalArgumentException("Entity instance is null");
		if (attribute == null)
			throw new IllegalArgumentException("Attribute is null");
		
		m_Instance = instance;
		m_Attribute = attribute;
	}


	/**
	 * @see com.oracle.determinations.siebel.io.data.DataFieldInstance#setValue(Object)
	 */
	public void setValue(Object val) {
		try {
			// The attribute is handed the instance on each call, so one Attribute can serve many
			// wrappers bound to different instances.
			m_Attribute.setValue(m_Instance, val);
		} catch (ValidationException validationEx) {
			throw new AttributeValueValidationException(
					m_Instance.getEntity().getName(),
					m_Instance.getName(),
					m_Attribute.getName(),
					val,
					validationEx.getMessage());
		}
	}
	
	
	/**
	 * @see com.oracle.determinations.siebel.io.data.DataFieldInstance#getName()
	 */
	public String getName() {
		return m_Attribute.getName();
	}
	
	
	/**
	 * @see com.oracle.determinations.siebel.io.data.DataFieldInstance#getValue()
	 */
	public Object getValue() {
		return m_Attribute.getValue(m_Instance);
	}
	
	
	/**
	 * @see com.oracle.determinations.siebel.io.data.DataFieldInstance#getValueType()
	 */
	public byte getValueType() {
		return m_Attribute.getValueType();
	}
	
}
