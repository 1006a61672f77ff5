/*
 * Keeps one account's login record in final fields that the constructor fills from its ten
 * arguments. Callers read identity and credentials freely. Account state and history come through
 * getters that first check realUser. Status is a single int compared against AuthenticationEntity
 * constants. So at most one of enabled, disabled or locked is true, and any other code makes all
 * three false.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.exception.HubRuntimeException;

import java.util.Date;

/**
 * Login data read in one go. When realUser is false, every status and history getter throws
 * HubRuntimeException; only the name, id, password and auth type can be read.
 */
public class UserAuth
{
   /**
    * Public and final, so these two can be read directly or through their getters but never
    * reassigned.
    */
   public final String userName;
   public final int    userId;
   
   private final String  password;
   /**
    * One code shared by isEnabled, isDisabled and isLocked; for example, a value equal to
    * STATUS_LOCKED makes isLocked true and the other two false.
    */
   private final int     status;
   private final int     invalidLogins;
   private final Date    lastLogin;
   private final Date    passwordCreatedDate;
   private final Date    lastLocked;
   private final int     authType;   
   /**
    * Read by every getter from isEnabled onward; when false, those throw before touching their
    * field.
    */
   private final boolean realUser;
   
   /**
    * lastLocked comes before passwordCreatedDate. Both are Date, so swapping them at a call site
    * still compiles.
    */
   public UserAuth( boolean realUser, String userName, int userId, int authType, String password, int status, int invalidLogins, Date lastLogin, Date lastLocked, Date passwordCreatedDate )
   {
      this.realUser = realUser;
      this.userName = userName;
      this.userId = userId;
      this.authType = authType;
      this.password = password;
      this.status = status;
      this.invalidLogins = invalidLogins;
      this.lastLogin = lastLogin;
      this.lastLocked = lastLocked;
      this.passwordCreatedDate = passwordCreatedDate;
   }

   public boolean isRealUser()
   {
      return realUser;
   }

   public String getUserName()
   {
      return userName;
   }

   public int getUserId()
   {
      return userId;
   }

   public String getPassword()
   {
      return password;
   }
   
   public int getAuthType()
   {
      return authType;
   }

   /**
    * Same status codes as User: 0 is enabled, 1 is disabled, 3 is locked.
    */
   public boolean isEnabled() throws HubRuntimeException
   {
      // Each guarded getter repeats this check first, so a record not marked real never exposes
      // its status or history.
      if( !realUser )
      {
         throw new HubRuntimeException( "Should not be asking this for a fake user" );
      }
      
      return status == AuthenticationEntity.STATUS_ENABLED;
   }
   
   public boolean isDisabled() throws HubRuntimeException
   {
      if( !realUser )
      {
         throw new HubRuntimeException( "Should not be asking this for a fake user" );
      }
      
      return status == AuthenticationEntity.STATUS_DISABLED;
   }

   public boolean isLocked() throws HubRuntimeException
   {
      if( !realUser )
      {
         throw new HubRuntimeException( "Should not be asking this for a fake user" );
      }
      // Reached only when realUser is true, so the result rests on the status comparison alone.
      return !realUser || status == AuthenticationEntity.STATUS_LOCKED;
   }

   public int getInvalidLogins() throws HubRuntimeException
   {
      if( !realUser )
      {
         throw new HubRuntimeException( "Should not be asking this for a fake user" );
      }

      return invalidLogins;
   }
   
   public Date getLastLogin() throws HubRuntimeException
   {
      if( !realUser )
      {
         throw new HubRuntimeException( "Should not be asking this for a fake user" );
      }
      
      // Returned as stored, with no default put in when the constructor received null.
      return lastLogin;
   }

   public Date getLastLocked() throws HubRuntimeException
   {
      if( !realUser )
      {
         throw new HubRuntimeException( "Should not be asking this for a fake user" );
      }

      return lastLocked;
   }

   public Date getPasswordCreated() throws HubRuntimeException
   {
      if( !realUser )
      {
         throw new HubRuntimeException( "Should not be asking this for a fake user" );
      }

      return passwordCreatedDate;
   }
}
