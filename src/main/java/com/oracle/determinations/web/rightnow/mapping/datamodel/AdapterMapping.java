package com.oracle.determinations.web.rightnow.mapping.datamodel;

import java.util.HashMap;

/**
 *
 * Mapping between OPA entities and Higgins context and datasource entities
 * Used for both input and output mappings.
 */
public class AdapterMapping
{

	/**
	 * Keyed by OPA id, so adding a second entity mapping with the same OPA id replaces the first.
	 */
	private HashMap<String, EntityMapping> entityMapByOPAId = new HashMap<String, EntityMapping>();
	private MappingDirectionType direction;
	private String hubTableId;
	private boolean isOptional = false;
	private String relToIdentity;		// relationship used to traverse from the identity entity to this entity

	public AdapterMapping()
	{
	}

	/**
	* Get the direction of this mapping
	* @return   	MappingDirectionType
	*/
	public MappingDirectionType getDirection()
	{
		return this.direction;
	}

	/**
	* Set the direction of this mapping
	* @param  	directionStr	String
	*/
	public void setDirection(String directionStr)
	{
		// Only "Input", "Output", "Identity" and "IdentityOutput" are accepted, case-sensitive.
		// Any other text, including null, throws IllegalArgumentException and leaves the direction
		// unchanged.
		this.direction = MappingDirectionType.fromString(directionStr);
	}

	/**
	* Add entity mapping to this instance
	* @param  	entityMapping	EntityMapping
	*/
	public void addEntity(EntityMapping entityMapping)
	{
		entityMapByOPAId.put(entityMapping.getOPAId(), entityMapping);
	}

	/**
	* Get entity mapping by opa id
	* @param  	opaId	String
	*/
	public EntityMapping getEntityByOpaId(String opaId)
	{
		return entityMapByOPAId.get(opaId);
	}

	/**
	* Does this instance contain value as entity mapping
	* @param  	entityMapping	EntityMapping
	*/
	public boolean containsEntity(EntityMapping entityMapping)
	{
		// Scans every mapped entity, so the cost grows with the number of entities.
		return entityMapByOPAId.containsValue(entityMapping);
	}

	/**
	* Get global entity mapping
	* @return EntityMapping
	*/
	public EntityMapping getGlobalEntityMapping()
	{
		// The global entity is stored under the fixed OPA id "global". Returns null if none was
		// added.
		return getEntityByOpaId("global");
	}

	public String getHubTableId()
	{
		return hubTableId;
	}

	public void setHubTableId(String targetTable)
	{
		hubTableId = targetTable;
	}

	public String getRelToIdentity() {
		return relToIdentity;
	}

	public void setRelToIdentity(String relToIdentity) {
		this.relToIdentity = relToIdentity;
	}

	public boolean isOptional() {
		return isOptional;
	}

	public void setOptional(boolean optional) {
		isOptional = optional;
	}
}
