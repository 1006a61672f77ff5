/*
 * Pairs an attribute name with the XSD type descriptor it is published as; both are set once, with
 * no setters.
 */
package com.oracle.determinations.server.services.assess.v10_2.xsd;

public final class XsdAttribute
{
	private String			name;
	private XsdAttributeType	type;

	public XsdAttribute(String name, XsdAttributeType type)
	{
		this.name = name;
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public XsdAttributeType getDataType()
	{
		return type;
	}
}
