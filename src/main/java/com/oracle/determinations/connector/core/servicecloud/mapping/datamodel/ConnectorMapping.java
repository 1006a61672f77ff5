package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

import com.oracle.determinations.engine.Attribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.MappingType;

/**
 *
 * Data entity mapping. Maps OPA entities and attributes to RN datamodel tables and fields
 */
public class ConnectorMapping
{

	private final HashMap<String, EnumMapping> enumMappings = new HashMap<String, EnumMapping>();
	private HashMap<String, HubTable> hubTablesMapByName = new HashMap<String, HubTable>();
	/**
	 * Keyed by direction text, so each direction holds at most one adapter mapping. Adding another
	 * with the same direction replaces the earlier one.
	 */
	private HashMap<String, AdapterMapping> contextMap = new HashMap<String, AdapterMapping>(4);
	private HashMap<String, ConnectionPropertyMapping> connPropMap = new HashMap<String, ConnectionPropertyMapping>(1);
	private String dataSourceName;
	private boolean allowAnonymousUser;
	private boolean allowContactUser;
	private boolean allowAccountUser;
	private boolean allowMobileUser;
	/**
	 * getAuditAttrs returns this list itself, so changes made by callers affect this mapping.
	 */
	private List<Attribute> auditAttrs = new ArrayList<Attribute>();
	private boolean supportsContactCheckpoints = false;
	private boolean supportsAgentCheckpoints = false;
	private boolean deleteCheckpointAfterSubmit = false;

	/**
	* Add audit attr
	* @param  	attr	Attribute
	*/
	public void addAuditAttr(Attribute attr)
	{
		this.auditAttrs.add(attr);
	}

	/**
	* Get audit attrs
	* @return 	List<Attribute>
	*/
	public List<Attribute> getAuditAttrs() {
		return this.auditAttrs;
	}

	/**
	* Get hub table
	* @param  	tableName	String
	* @return 	HubTable
	*/
	public HubTable getHubTable(String tableName)
	{
		return hubTablesMapByName.get(tableName);
	}

	/**
	* Add hub table
	* @param  	hubTable	HubTable
	*/
	public void addHubTable(HubTable hubTable)
	{
		// Keyed by type name; a table with the same type name replaces the earlier one.
		hubTablesMapByName.put(hubTable.getTypeName(), hubTable);
	}

	/**
	* Add connection property mapping
	* @param  	connPropMapping	ConnectionPropertyMapping
	*/
	public void addConnectionPropertyMapping(ConnectionPropertyMapping connPropMapping)
	{
		connPropMap.put(connPropMapping.getPropertyType(), connPropMapping);
	}

	/**
	* Get connection property mapping
	* @param  	propertyName	String
	* @return 	ConnectionPropertyMapping
	*/
	public ConnectionPropertyMapping getConnectionPropertyMapping(String propertyName)
	{
		return connPropMap.get(propertyName);
	}

	/**
	* Add the specified  adapter mappping
	* @param  	opaMappingObj	AdapterMapping
	*/
	public void addAdapterMappping(AdapterMapping opaMappingObj)
	{
		this.contextMap.put(opaMappingObj.getType().getText(), opaMappingObj);
	}

	/**
	* Get the adapter mapping
	* @param   	direction	MappingType
	* @return  	AdapterMapping	null if does not exist
	*/
	public AdapterMapping getAdapterMapping(MappingType direction)
	{
		// Lookup is by text, not by instance, so any MappingType with the same value
		// finds the same mapping.
		return contextMap.get(direction.getText());
	}

	/**
	* Get the identity mapping
	* @return  	AdapterMapping	null if does not exist
	*/
	public AdapterMapping getIdentityMapping()
	{
		return getAdapterMapping(MappingType.IDENTITY);
	}

	/**
	* Get the identity output mapping
	* @return  	AdapterMapping	null if does not exist
	*/
	public AdapterMapping getIdentityOutputMapping()
	{
		return getAdapterMapping(MappingType.IDENTITY_OUTPUT);
	}

	/**
	* Get the input mapping
	* @return  	AdapterMapping	null if does not exist
	*/
	public AdapterMapping getInputMapping()
	{
		return getAdapterMapping(MappingType.INPUT);
	}

	/**
	* Get the query mapping (the entities loaded on demand)
	* @return  	AdapterMapping	null if does not exist
	*/
	public AdapterMapping getQueryMapping()
	{
		return getAdapterMapping(MappingType.QUERY);
	}

	/**
	* Get the output mapping
	* @return  	AdapterMapping	null if does not exist
	*/
	public AdapterMapping getOutputMapping()
	{
		return getAdapterMapping(MappingType.OUTPUT);
	}

	/**
	* Is identity to this connector Contact?
	* @return  	boolean
	*/
	public boolean isContactIdentity()
	{
		// When an identity mapping exists, its hub table id must be non-null or this throws. The
		// comparison is case-sensitive.
		return getIdentityMapping() != null && getIdentityMapping().getHubTableId().equals("Contact");
	}

	/**
	* Is identity to this connector Account?
	* @return  	boolean
	*/
	public boolean isAgentIdentity()
	{
		return getIdentityMapping() != null && getIdentityMapping().getHubTableId().equals("Account");
	}


	public String getDataSourceName()
	{
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName)
	{
		this.dataSourceName = dataSourceName;
	}

	/**
	 * The contact flag has no plain getter; it is read only through isContactContextInterview.
	 */
	public void setAllowedUsers(boolean anonymous, boolean contact, boolean account,
		boolean mobile) {
		this.allowAnonymousUser = anonymous;
		this.allowContactUser = contact;
		this.allowAccountUser = account;
		this.allowMobileUser = mobile;
	}

	public boolean isAllowedForAnonymousUser() {
		return this.allowAnonymousUser;
	}

	public boolean isAllowedForAccountUser() {
		return this.allowAccountUser;
	}

	public boolean isAllowedForMobileUser() {
		return this.allowMobileUser;
	}

	public boolean isContactContextInterview() {
		// Allowing contact users is not enough on its own; an identity mapping must also be
		// present.
		return this.allowContactUser && getIdentityMapping() != null;
	}

	public void addEnumMapping(final EnumMapping em)
	{
		// Keyed by id; a later enum mapping with the same id replaces the earlier one.
		this.enumMappings.put(em.getId(),em);
	}

	public EnumMapping getEnumMapping(String enumMappingId)
	{
		return this.enumMappings.get(enumMappingId);
	}

	public void setSupportsContactCheckpoints(boolean supportsCheckpoints)
	{
		supportsContactCheckpoints = supportsCheckpoints;
	}

	public boolean getSupportsContactCheckpoints()
	{
		return supportsContactCheckpoints;
	}
	
	public void setSupportsAgentCheckpoints(boolean supportsAgentCheckpoints)
	{
		this.supportsAgentCheckpoints = supportsAgentCheckpoints;
	}

	public boolean getSupportsAgentCheckpoints()
	{
		return supportsAgentCheckpoints;
	}

	public void setDeleteCheckpointAfterSubmit(boolean deleteCheckpointAfterSubmit)
	{
		this.deleteCheckpointAfterSubmit = deleteCheckpointAfterSubmit;
	}

	public boolean isDeleteCheckpointAfterSubmit()
	{
		return deleteCheckpointAfterSubmit;
	}
}
