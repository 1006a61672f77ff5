package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.localization.LocalizableMessage;

/**
 * The type of data services. A {@link #RIGHT_NOW} data service connects to an
 * Oracle Service Cloud endpoint. The other types are {@link #WEB_SERVICE} and
 * {@link #METADATA_ONLY_SERVICE}.
 */
public final class DataServiceType
{
	/**
	 * Oracle Service Cloud.
	 */
	public static final DataServiceType RIGHT_NOW           = new DataServiceType( "RightNow", new LocalizableMessage( "Oracle Service Cloud" ), false );
	/**
	 * Simple web service.
	 */
	public static final DataServiceType WEB_SERVICE         = new DataServiceType( "WebService", new LocalizableMessage( "Web service" ), true );
	/**
	 * Web service with static metadata.
	 */
	public static final DataServiceType METADATA_ONLY_SERVICE = new DataServiceType( "MetadataOnlyService", new LocalizableMessage( "Static metadata" ), true );
	
	/**
	 * The constructor is private and only the three constants exist, so instances can be compared
	 * with ==, as DataService does.
	 */
	private final String type;
	private final LocalizableMessage description;
	/**
	 * False only for RIGHT_NOW. DataService.canDelete returns this value.
	 */
	private final boolean canCreate;
	
	private DataServiceType( String type, LocalizableMessage description, boolean canCreate )
		{
		this.type = type;
		this.description = description;
		this.canCreate = canCreate;
		}
	
	/**
	 * The {@link LocalizableMessage} for this type.
	 * 
	 * @return The {@link LocalizableMessage} for this type.
	 */
	public LocalizableMessage getDescription()
		{
		return description;
		}

	/**
	 * Whether this type can be created. 
	 * 
	 * @return Whether this type can be created.
	 */
	public boolean canCreate()
		{
		return canCreate;
		}

	@Override
	public String toString()
		{
		return type;
		}
	
	/**
	 * Flyweight method. Returns static instances of this class corresponding to the
	 * supplied stringified type. {@code null} is passed back unmodified.
	 *
	 * @param typeStr The stringified form of this type.
	 * @return The flyweighted {@link DataServiceType}.
	 *
	 * @throws IllegalArgumentException If the string is not a type.
	 */
	public static DataServiceType fromString( String typeStr ) throws IllegalArgumentException
		{
		// Names must match exactly and are case-sensitive. Null passes through and anything else
		// throws.
		if( typeStr == null )
			return null;
		else if( typeStr.equals( RIGHT_NOW.type ) )
			return RIGHT_NOW;
		else if( typeStr.equals( WEB_SERVICE.type ) )
			return WEB_SERVICE;
		else if( typeStr.equals( METADATA_ONLY_SERVICE.type ) )
			return METADATA_ONLY_SERVICE;
		else throw new IllegalArgumentException( "Invalid data service type: " + typeStr );
		}

  /**
   * Returns the JSON-safe stringified type.
   * 
   * @return The unique JSON-safe stringified type.
   * 
   * @throws IllegalArgumentException If the type has no JSON-safe stringified equivalent.
   */
  public String toJSONString() throws IllegalArgumentException
    {
    if( type == null )
      return null;

    // The JSON names differ from toString for two types: "RightNow" becomes "ServiceCloud" and
    // "MetadataOnlyService" becomes "MetadataOnly".
    switch( type )
      {
      case "RightNow" :
        return "ServiceCloud";
      case "WebService" :
        return "WebService";
      case "MetadataOnlyService" :
        return "MetadataOnly";
      default:
        throw new IllegalArgumentException( "Unknown data service type " + type );
      }

    }

  /**
   * Flyweight method. Returns static instances of this class corresponding to the
   * supplied JSON-safe stringified type.
   *
   * @param dst The unique stringified form of this type.
   * @return The flyweighted {@link DataServiceType}.
   *
   * @throws IllegalArgumentException If the string is not a type.
   */
  public static DataServiceType fromJSONString( String dst ) throws IllegalArgumentException
    {
    if( dst == null )
      return null;

    // Accepts only the JSON names, so "RightNow" or "MetadataOnlyService" throw here; fromString
    // reads those.
    switch( dst )
      {
      case "ServiceCloud" :
        return RIGHT_NOW;
      case "WebService" :
        return WEB_SERVICE;
      case "MetadataOnly" :
        return METADATA_ONLY_SERVICE;
      default:
        throw new IllegalArgumentException( "Unknown data service type " + dst );
      }

    }

}
