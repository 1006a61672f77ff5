/*
 * Records a relationship's name and whether it points to a single target, for schema generation.
 */
package com.oracle.determinations.server.services.assess.v10_2.xsd;

public final class XsdRelationship
{
	private String	name;
	private boolean isToOne;

	public XsdRelationship(String name, boolean isToOne)
	{
		this.name = name;
		this.isToOne = isToOne;
	}

	public String getName()
	{
		return name;
	}

	public boolean isToOne()
	{
		return isToOne;
	}
}
