/*
 * Base for entity and attribute mappings, pairing a hub id with an OPA id; both are set in the
 * constructor and no method here changes them.
 */
package com.oracle.determinations.web.rightnow.mapping.datamodel;

/**
 *
 * Mapping info
 */
public abstract class MappingInfo {
	private String hubId;
	private String opaId;
	
	protected MappingInfo(String hubId, String opaId)
	{
		this.hubId = hubId;
		this.opaId = opaId;
	}
	
	public String getHubId()
	{
		return this.hubId;
	}
	
	public String getOPAId()
	{
		return this.opaId;
	}
}
