package com.oracle.determinations.util.xds;

/**
 * This class is part of the Oracle Determinations XML Data Structure (XDS). An XDS document represents the runtime context of a set of entity instances.
 */
public final class InferredAttributeFilter implements XDSExporterAttributeInstanceFilter
{
	/*
	 * @see com.oracle.determinations.util.xds.XDSExporterAttributeInstanceFilter#accept(com.oracle.determinations.util.xds.AttributeInstanceData)
	 */
	public boolean accept(AttributeInstanceData attribute)
	{
		// Only attributes whose value is known and not inferred pass.
		return !attribute.isInferred() && !attribute.isUnknown();
	}
	/*
	 * @see com.oracle.determinations.util.xds.XDSExporterAttributeInstanceFilter#accept(com.oracle.determinations.util.xds.RelationshipInstanceData)
	 */
	public boolean accept(RelationshipInstanceData relationship)
	{
		// Relationships must also be flagged user-set. A known, static relationship that was not
		// set by the user is dropped.
		return !relationship.isUnknown() && !relationship.isInferred() && relationship.isUserSet(); 
	}
}
