package com.oracle.determinations.hub.audit;

import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * Class that represents an audit entry.
 */
public class AuditEntry 
{
	/**
	 * Never null; the constructor rejects a null date.
	 */
	private final Date auditDateTime;
	private final int authID;
	private final int objectID;
	private final boolean isGSEUser;
	private final String extension;
	private final String description;
	private final String authName;
	private final String objectType;
	private final String operation;
	private final boolean result;
	private int auditID;

	/**
	 * Constructs an <code>AuditEntry</code> object from the specified values.
	 * 
	 * @param auditDateTime			the audit entry date and time
	 * @param authID				the audit entry authorization ID
	 * @param authName				the audit entry authorization name
	 * @param description			the audit entry description
	 * @param objectType			the audit entry object type
	 * @param objectID				the audit entry object ID
	 * @param operation				the operation performed (create, delete, etc)
	 * @param operationResult		the result of the operation (success/fail, true/false)
	 * @param extension				the extension for this audit entry
	 * @param isGSEUser				indicates whether or not the user is a GSE user
	 */
	public AuditEntry(Date auditDateTime, int authID, String authName, String description, String objectType,
			int objectID, String operation, boolean operationResult, String extension, boolean isGSEUser)
	{
		// A null date throws NullPointerException here, so a bad entry fails at construction
		// rather than later.
		this.auditDateTime = Objects.requireNonNull(auditDateTime);
		// IDs below 1, including 0 and negatives, are stored as -1.
		this.authID = limit(authID);
		this.authName = limit(authName, 100);
		// Description and extension are stored at full length; only authName, objectType and
		// operation are shortened.
		this.description = description;
		this.objectType = limit(objectType, 50);
		this.objectID = limit(objectID);
		this.operation = limit(operation, 50);
		this.result = operationResult;
		this.isGSEUser = isGSEUser;
		this.extension = extension;
		// -1 marks an entry whose ID has not yet been assigned through setID.
		this.auditID = -1;
	}
	
	/**
	 * Answers the audit entry's date and time.
	 * 
	 * @return the audit entry date and time
	 */
	public Date getDateTime()
	{
		return this.auditDateTime;
	}
	
	/**
	 * Answers the audit entry's authorization ID.
	 * 
	 * @return the audit entry authorization ID
	 */
	public int getAuthID()
	{
		return this.authID;
	}
	
	/**
	 * Answers the audit entry's authorization name.
	 * 
	 * @return the audit entry authorization name
	 */
	public String getAuthName()
	{
		// Getters turn null into "", so callers never get null strings back even though fields may
		// hold null.
		return sanitize(this.authName);
	}
	
	/**
	 * Answers the audit entry's description.
	 * 
	 * @return the audit entry description
	 */
	public String getDescription()
	{
		return sanitize(this.description);
	}
	
	/**
	 * Answers the audit entry's object type.
	 * 
	 * @return the audit entry object type
	 */
	public String getObjectType()
	{
		return sanitize(this.objectType);
	}
	
	/**
	 * Answers the audit entry's object ID.
	 * 
	 * @return the audit entry object ID
	 */
	public int getObjectID()
	{
		return this.objectID;
	}
	
	/**
	 * Answers the audit entry's operation.
	 * 
	 * @return the audit entry operation
	 */
	public String getOperation()
	{
		return sanitize(this.operation);
	}
	
	/**
	 * Answers the audit entry's result.
	 * 
	 * @return the audit entry result (true or false)
	 */
	public boolean getResult()
	{
		return this.result;
	}
	
	/**
	 * Answers whether or not the user is a GSE user.
	 * 
	 * @return whether or not the user is a GSE user
	 */
	public boolean getIsGSEUser()
	{
		return this.isGSEUser;
	}
	
	/**
	 * Answers the audit entry's extension.
	 * 
	 * @return the audit entry extension
	 */
	public String getExtension()
	{
		return sanitize(this.extension);
	}
		
	/**
	 * Answers the audit entry's ID.
	 * 
	 * @return the audit entry's ID, or -1 if it has not been set
	 */
	public int getID()
	{
		return this.auditID;
	}
	
	/**
	 * Sets the audit entry's ID.
	 * 
	 * @param id	the ID of the audit entry
	 */
	public void setID(int id)
	{
		this.auditID = id;
	}		
	
	private static String sanitize(String value)
	{
		if(StringUtils.isEmpty(value))
		{
			return "";
		}
		return value;
	}
	
	/**
	 * Null and empty strings pass through unchanged. Longer strings are cut from the end.
	 */
	private static String limit(String value, int max)
	{
		if(StringUtils.isEmpty(value))
		{
			return value;
		}
		else if(value.length() > max)
		{
			value = value.substring(0, max);
		}
		return value;
	}
	
	private static int limit(int value)
	{
		if(value < 1)
		{
			return -1;
		}
		return value;
	}
}
