package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

/**
 * The file attachments of an entity's records: the name of the records' file attachment list and
 * the type of the attachment objects.
 */
public class FileAttachmentsConfig
{
	private String name;
	private String typeName;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getTypeName()
	{
		return typeName;
	}

	public void setTypeName(String typeName)
	{
		this.typeName = typeName;
	}
}
