package com.oracle.determinations.server.services.assess.v10_2.xsd;

import com.oracle.determinations.engine.AttributeType;

/**
 * Closed set of six attribute types. The constructor is private, so these constants are the only
 * instances and can be compared by identity.
 */
public final class XsdAttributeType
{
	private String			name;
	private String			xsdDataType;

	public static final XsdAttributeType	BOOLEAN_ATTRIBUTE_TYPE	  = new XsdAttributeType("boolean", "boolean");	//$NON-NLS-1$ //$NON-NLS-2$
	public static final XsdAttributeType	DATE_ATTRIBUTE_TYPE		  = new XsdAttributeType("date", "date");		//$NON-NLS-1$ //$NON-NLS-2$
	public static final XsdAttributeType	DATETIME_ATTRIBUTE_TYPE	= new XsdAttributeType("datetime", "dateTime");	//$NON-NLS-1$ //$NON-NLS-2$
	public static final XsdAttributeType	TIME_ATTRIBUTE_TYPE		  = new XsdAttributeType("time", "time");		//$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * The type's own name and its XSD type name can differ. "number" maps to "decimal" and
	 * "datetime" to "dateTime".
	 */
	public static final XsdAttributeType	NUMBER_ATTRIBUTE_TYPE	  = new XsdAttributeType("number", "decimal");	//$NON-NLS-1$ //$NON-NLS-2$
	public static final XsdAttributeType	TEXT_ATTRIBUTE_TYPE		  = new XsdAttributeType("text", "string");		//$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * The array is public and mutable. Callers should read it, not write to it.
	 */
	public static final XsdAttributeType[] ALL_ATTRIBUTE_TYPES = new XsdAttributeType[]
	{
		BOOLEAN_ATTRIBUTE_TYPE,
		DATE_ATTRIBUTE_TYPE,
		DATETIME_ATTRIBUTE_TYPE,
		TIME_ATTRIBUTE_TYPE,
		NUMBER_ATTRIBUTE_TYPE,
		TEXT_ATTRIBUTE_TYPE
	};

	private XsdAttributeType(String name, String xsdDataType)
	{
		this.name = name;
		this.xsdDataType = xsdDataType;
	}

	public String getName()
	{
		return name;
	}

	public String getXsdDataType()
	{
		return xsdDataType;
	}

	// Maps the engine's attribute value type codes to XSD types
	public static XsdAttributeType getXsdTypeForHaleyType(byte type)
	{
		// NUMBER and CURRENCY both map to number. Any other code throws, and that exception
		// escapes from whatever is building the schema data.
		switch(type)
		{
			case AttributeType.BOOLEAN:
				return BOOLEAN_ATTRIBUTE_TYPE;

			case AttributeType.NUMBER:
			case AttributeType.CURRENCY:
				return NUMBER_ATTRIBUTE_TYPE;

			case AttributeType.TEXT:
				return TEXT_ATTRIBUTE_TYPE;

			case AttributeType.DATE:
				return DATE_ATTRIBUTE_TYPE;

			case AttributeType.DATETIME:
				return DATETIME_ATTRIBUTE_TYPE;

			case AttributeType.TIME_OF_DAY:
				return TIME_ATTRIBUTE_TYPE;

			default:
				throw new IllegalArgumentException("invalid type: " + type); //$NON-NLS-1$
		}
	}
}
