/*
 * Ties one OPA attribute id to a hub id, as MappingInfo does, and keeps a fixed link back to the
 * EntityMapping that contains it.
 */
package com.oracle.determinations.web.rightnow.mapping.datamodel;

/**
 *
 * Mapping between OPA attribute and Higgins data source attribute.
 */
public final class AttributeMapping extends MappingInfo
{
	private final EntityMapping containingEntity;
	
	public AttributeMapping(final EntityMapping containingEntity, final String hubId, final String opaId)
	{
		super(hubId, opaId);
		
		this.containingEntity = containingEntity;
	}
	
	public EntityMapping getContainingEntityMapping()
	{
		return this.containingEntity;
	}
}
