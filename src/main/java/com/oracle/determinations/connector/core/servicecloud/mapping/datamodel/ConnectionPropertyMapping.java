/*
 * Holds one connection property name and the attribute ids bound to it, filled by repeated
 * addAttributeMapping calls; ConnectorMapping keys these objects by getPropertyType.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Mapping between OPA connection properties and RN connection properties.
 */
public class ConnectionPropertyMapping
{
	private final String m_PropertyName;
	private final List<String> m_BoundAttributeIds = new ArrayList<>(2);

	public ConnectionPropertyMapping(final String propertyName)
	{
		m_PropertyName = propertyName;
	}

	public String getPropertyType()
	{
		return m_PropertyName;
	}

	public void addAttributeMapping(String attributeOpmId)
	{
		m_BoundAttributeIds.add(attributeOpmId);
	}

	public List<String> getBoundAttributeIds()
	{
		// Returns a new list each call, so callers cannot change the bound ids through it.
		return new ArrayList<>(m_BoundAttributeIds);
	}
}
