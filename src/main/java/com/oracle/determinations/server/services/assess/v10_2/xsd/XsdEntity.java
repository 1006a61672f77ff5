/*
 * Holds one entity node of the schema tree as raw lists: its attributes, its relationships that
 * are not containments, and its contained child entities. The add methods are package-private, so
 * only code in this package fills the lists. The getters hand back the live lists themselves.
 */
package com.oracle.determinations.server.services.assess.v10_2.xsd;

import java.util.ArrayList;

public final class XsdEntity
{
	private String		  name;
	private boolean		isContainmentToOne;
	private ArrayList	 attributes		= new ArrayList();
	private ArrayList	 rels			= new ArrayList();
	private ArrayList	 children		= new ArrayList();

	public XsdEntity(String name, boolean isContainmentToOne)
	{
		this.name = name;
		this.isContainmentToOne = isContainmentToOne;
	}

	public ArrayList getAttributes()
	{
		return attributes;
	}

	public ArrayList getRelationships()
	{
		return rels;
	}

	public ArrayList getChildren()
	{
		return children;
	}

	public boolean isContainmentToOne()
	{
		return isContainmentToOne;
	}

	public String getName()
	{
		return name;
	}

	void addAttribute(XsdAttribute attr)
	{
		attributes.add(attr);
	}

	void addRelationship(XsdRelationship rel)
	{
		rels.add(rel);
	}

	void addChild(XsdEntity ent)
	{
		children.add(ent);
	}
}
