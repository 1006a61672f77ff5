package com.oracle.determinations.util.xds;

/**
 * Default XDS export filter.
 */

public final class DefaultXDSExportFilter implements XDSExporterAttributeInstanceFilter
{
	public static final DefaultXDSExportFilter INSTANCE = new DefaultXDSExportFilter();

	private DefaultXDSExportFilter() {}
	
	/**
	 * Accepts only attribute instances whose value is known and not inferred; unknown or inferred
	 * values are rejected.
	 */
	public boolean accept(AttributeInstanceData attrInst) {
		return !attrInst.isUnknown() && !attrInst.isInferred();
	}
	
	public boolean accept(RelationshipInstanceData relInst) {
		return relInst.isUserSet();
	}
	
}
