package com.oracle.determinations.util.xds;

/**
 * XDS include filter which only includes known attributes that are either not inferred or have no '@' in their
 * name, and known, non-inferred, user-set relationships.
 *
 */
public final class XDSPublicOrInferredAttributeFilter implements XDSExporterAttributeInstanceFilter
{
	@Override
	public boolean accept( AttributeInstanceData attribute )
	{
		// Unknown attributes are rejected before the inferred check, so non-inferred unknowns are
		// dropped too.
		if (attribute.isUnknown() == true)
			return false;

		// Non-inferred attributes are acceptable. 
		if (attribute.isInferred() == false)
			return true;
		
		// Inferred attributes are only acceptable when their name contains no '@'.
		String attributeName = attribute.getName();
		// For example, an inferred "total@x" is rejected and an inferred "total" is accepted.
		if (attributeName.indexOf('@') < 0)
			return true;
		else
			return false;
	}
	
	@Override
	public boolean accept( RelationshipInstanceData relationship )
	{
		// All three must hold: known, not inferred, and set by the user.
		return ((relationship.isUnknown() == false) 
			&& (relationship.isInferred() == false) 
			&& (relationship.isUserSet() == true));
	}
}
