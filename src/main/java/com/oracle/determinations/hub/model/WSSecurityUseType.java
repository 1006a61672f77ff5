/*
 * Defines three fixed WS-Security usage settings, each pairing a byte code for storage with a
 * string name and a localisable description; fromType and fromString map codes or names back to
 * the same shared instances.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.localization.LocalizableMessage;

/**
 * WS Security names and types..
 */
public class WSSecurityUseType
{

   public static WSSecurityUseType NONE = new WSSecurityUseType( (byte) 0, "None",
         new LocalizableMessage( "None" ) );

   public static WSSecurityUseType ALL = new WSSecurityUseType( (byte) 1, "All", new LocalizableMessage( "All" ) );

   public static WSSecurityUseType METADATA_ONLY = new WSSecurityUseType( (byte) 2, "MetadataOnly", new LocalizableMessage(
         "Metadata only" ) );

   /**
    * The code that fromType reads back; new values must be added to its switch as well.
    */
   private final byte type;

   private final String name;

   private final LocalizableMessage description;

   private WSSecurityUseType( byte type, String name, LocalizableMessage description )
   {
      this.type = type;
      this.name = name;
      this.description = description;
   }

   public byte getType()
   {
      return type;
   }

   public LocalizableMessage getDescription()
   {
      return description;
   }

   public String toString()
   {
      return name;
   }

   /**
    * Maps stored codes 0, 1 and 2 to NONE, ALL and METADATA_ONLY; any other byte throws
    * IllegalArgumentException.
    */
   public static WSSecurityUseType fromType( byte type )
   {
      switch( type )
      {
         case 0:
         {
            return NONE;
         }
         case 1:
         {
            return ALL;
         }
         case 2:
         {
            return METADATA_ONLY;
         }
         default:
            throw new IllegalArgumentException( "Invalid type:" + type );
      }
   }

   /**
    * Matches exactly and case-sensitively against the name that toString returns, so
    * "MetadataOnly" resolves but "Metadata only" throws; a null input gives null rather than an
    * exception.
    */
   public static WSSecurityUseType fromString( String str )
   {
      if( str == null )
      {
         return null;
      }

      if( str.equals( NONE.name ) )
      {
         return NONE;
      }

      if( str.equals( ALL.name ) )
      {
         return ALL;
      }

      if( str.equals( METADATA_ONLY.name ) )
      {
         return METADATA_ONLY;
      }

      throw new IllegalArgumentException( "Invalid WSSecurityUseType: " + str );
   }

}
