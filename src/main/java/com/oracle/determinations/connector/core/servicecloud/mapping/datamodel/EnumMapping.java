package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

import java.util.HashMap;

/**
 * Represents a specific mapping between attribute enumeration options and option ids.
 * eg Inquiry, Complaint, Comment, Suggestion map to their respective ids.
 */
public final class EnumMapping
{
	private final String id;
	private final HashMap<String,String> valToId = new HashMap<String,String>();
	private final HashMap<String,String> idToVal = new HashMap<String,String>();

	public EnumMapping(final String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	/**
	* Add mapping
	* @param  	attrEnumVal	String
	* @param  	dataSourceId	String
	*/
	public void add(final String attrEnumVal,final String dataSourceId)
	{
		// Both maps are updated together so each lookup stays the inverse of the other. If two
		// values share one id, e.g. add("A","1") then add("B","1"), toAttrEnumVal("1") gives "B"
		// while both values still map to "1".
		this.valToId.put(attrEnumVal, dataSourceId);
		this.idToVal.put(dataSourceId, attrEnumVal);
	}

	/**
	* Map attr enum value to data source id
	* @param  	attrEnumVal String
	* @return 	String	data source id
	*/
	public String toDataSourceId(final String attrEnumVal)
	{
		return this.valToId.get(attrEnumVal);
	}

	/**
	* Map data source id to attr enum value
	* @param  	id	String
	* @return 	String
	*/
	public String toAttrEnumVal(final String id)
	{
		return this.idToVal.get(id);
	}

	/**
	* Has the supplied id been mapped
	* @param  	id	String
	* @return 	boolean
	*/
	public boolean hasId(final String id)
	{
		// Checks data source ids only, not enum values.
		return this.idToVal.containsKey(id);
	}
}
