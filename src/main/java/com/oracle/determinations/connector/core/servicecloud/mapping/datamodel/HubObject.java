package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

/**
 * An object of the hub data model (table, field, relationship), known by its name.
 */
public abstract class HubObject
{
	private String name;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
