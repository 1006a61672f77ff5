package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.exception.InputValidationException;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.util.Date;
import java.util.Set;
import java.util.regex.Pattern;

/** 
 * A user (or other subject entity), containing their username (or things like an SSO ID, certificate etc.), full name,
 * email address, and permissions.  The most important user is the Hub Admin user, who is distinguished in the application
 * by the property isHubAdmin().
 */
public final class User implements AuthenticationEntity
{

   /**
    * Username length must be 2 to 256 characters inclusive. Full name and email allow up to 255.
    */
   static final int MAX_CHARACTERS_USERNAME       = 256;    
   static final int MIN_CHARACTERS_USERNAME       = 2;
   static final int MAX_CHARACTERS_FULLNAME       = 255;
   static final int MAX_CHARACTERS_EMAIL          = 255;

   private int id;

   /**
    * The user's name.
    */
   private String userName;

   /**
    * The user's full name, e.g. Joe Bloggs.
    */
   private String fullName;

   /**
    * The user's email address.
    */
   private String email;

   /**
    * The user's status is an int representing whether a user is disabled, enabled, or locked.
    */
   private int status;

   /**
    * For authentication, the number of consecutive invalid logins.
    */
   private int invalidLogins;

   /**
    * The last login time.
    */
   private Date lastLogin;

   /**
    * The TYPE_ of the subject (i.e. whether it's a web client etc.).
    */
   private int userType;

   /**
    * The time that the user was locked.  Used by the lockout policy.
    */
   private Date lockTimestamp;

   /**
    * The user's permissions data.
    */
   private HubPermissions permissions = new HubPermissions();

   /**
    * If this is true, then the user is required to reset their password before logging in.
    */
   private boolean resetPassword;

   /**
    * Indicates whether the user has to change their password to login successfully.
    */
   private boolean forceChangePassword;

   public int getInvalidLogins()
   {
      return invalidLogins;
   }

   public void setInvalidLogins( int invalidLogins )
   {
      this.invalidLogins = invalidLogins;
   }

   /**
    * Status codes: 0 is enabled, 1 is disabled, 3 is locked. Any other value, such as 2, makes all
    * three checks false.
    */
   public boolean isEnabled()
   {
      return status == 0;
   }

   public boolean isDisabled()
   {
      return status == 1;
   }

   public boolean isLocked()
   {
      return status == 3;
   }

   public int getStatus()
   {
      return status;
   }

   public void setStatus( int status )
   {
      this.status = status;
   }

   public String getFullName()
   {
      return fullName;
   }
   
   public boolean hasFullName()
   {
      return fullName != null;
   }

   public void setFullName( String fullName )
   {
      this.fullName = fullName;
   }

   public String getEmail()
   {
      return email;
   }
   
   public boolean hasEmail()
   {
      return email != null;
   }

   public void setEmail( String email )
   {
      this.email = email;
   }

   public int getId()
   {
      return id;
   }

   public void setId( int id )
   {
      this.id = id;
   }

   public String getIdentifier()
   {
      return getUserName();
   }
   
   public void setIdentifier( String identifier )
   {
      setUserName( identifier );
   }

   public String getUserName()
   {
      return userName;
   }

   public void setUserName( String userName )
   {
      this.userName = userName;
   }

   /**
    * Type 0 is an ordinary user; every non-zero type counts as an API client.
    */
   public boolean isApiClient()
   {
      return userType != 0;
   }

   public int getType()
   {
      return userType;
   }

   public void setType( int userType )
   {
      this.userType = userType;
   }

   public boolean isHubAdmin()
   {
      return permissions.isHubAdmin();
   }
   
   public void setHubAdmin( boolean hubAdmin )
   {
      permissions.setHubAdmin( hubAdmin );
   }
   
   public HubPermissions getPermissions()
   {
      return permissions;
   }

   public boolean isResetPassword()
   {
      return resetPassword;
   }

   /**
    * Setting true also sets forceChangePassword. Setting false leaves forceChangePassword as it
    * was, so clearing it takes a separate setForceChangePassword(false).
    */
   public void setResetPassword( boolean resetPassword )
   {
      this.resetPassword = resetPassword;
      if( resetPassword )
      {
         forceChangePassword = true;
      }
   }

   public boolean isForceChangePassword()
   {
      return forceChangePassword ;
   }

   public void setForceChangePassword(boolean forceChangePassword)
   {
      this.forceChangePassword = forceChangePassword;
   }

   public Date getLastLogin()
   {
      return lastLogin;
   }

   public void setLastLogin( Date lastLogin )
   {
      this.lastLogin = lastLogin;
   }

   public void setLastLocked( Date lockTimestamp )
   {
      this.lockTimestamp = lockTimestamp;
   }

   public Date getLastLocked()
   {
      return lockTimestamp;
   }

   /**
    * lockTimestamp and userType are not included.
    */
   public String toString()
   {
      StringBuilder sb = new StringBuilder( "User { " );
      sb.append( "id = " ).append( id );
      sb.append( ", userName = '" ).append( userName );
      sb.append( "', fullName = '" ).append( fullName );
      sb.append( "', email = '" ).append( email );
      sb.append( "', status = " ).append( status );
      sb.append( ", invalidLogins = " ).append( invalidLogins );
      sb.append( ", lastLogin = " ).append( lastLogin );
      sb.append( ", permissions = " ).append( permissions );
      sb.append( ", resetPassword = " ).append( resetPassword );
      sb.append( ", forceChangePassword = " ).append( forceChangePassword );
      sb.append( " }" );
      return sb.toString();
   }

   public Set<String> getCollectionNames()
   {
      return permissions.getCollectionsSet();
   }
   
   /**
    * <p>
    * This method allows to verify the user name and checks whether it does not have
    * any white space characters. Also, maximum and minimum length restriction of char
    * is validated.
    * </p>
    *
    * @param username - username to be validated
    * @throws InputValidationException
    * 
    */
   public static void validateUserName( String username ) throws InputValidationException
   {
      // Null is rejected here, unlike validateEmail and validateFullName, which treat null as
      // absent.
      if ( username == null )
      {
         throw new InputValidationException(
               new LocalizableMessage( "User name cannot be null", "username", username ), "parameter", "value" );
      }

      // Any whitespace anywhere, including tabs and line breaks, fails. This check runs before the
      // length checks, so a long name containing spaces reports the whitespace error.
      if ( Pattern.compile( "\\s" ).matcher( username ).find() )
      {
         throw new InputValidationException(
               new LocalizableMessage( "User name must not contain any whitespace characters" ) );
      }
  
      // Check number of characters
      int len = username.length();
      // Length counts UTF-16 chars, so a character outside the Basic Multilingual Plane counts as
      // two. {2} is the third message argument, the limit, after "username" and the name itself.
      if ( len > MAX_CHARACTERS_USERNAME )
      {
         throw new InputValidationException(
               new LocalizableMessage( "User name cannot be longer than {2} characters", "username", username,
                     MAX_CHARACTERS_USERNAME ),
               "parameter", "value", "length" );
      }

      // A one-character name fails here; a two-character name passes.
      if ( len < MIN_CHARACTERS_USERNAME )
      {
         throw new InputValidationException(
               new LocalizableMessage( "User name must be greater than {2} characters", "username", username,
                     MIN_CHARACTERS_USERNAME ),
               "parameter", "value", "length" );
      }
   }
   
   /**
    * <p>This method validates the length of e_mail.</p>
    * 
    * @param email
    * @throws InputValidationException
    */
   public static void validateEmail( String email ) throws InputValidationException
   {
      // A null email passes; so does an empty string, since only the upper bound is checked.
      if( email == null )
      {
          return;
      }
      
      if( email.length() > MAX_CHARACTERS_EMAIL )
      {
         throw new InputValidationException(
               new LocalizableMessage( "Cannot be longer than {0} characters", String.valueOf( MAX_CHARACTERS_EMAIL ) ),
               "email" );
      }
   }
   
   /**
    * <p>This method validates the length of full name.</p>
    * 
    * @param fullname
    * @throws InputValidationException
    */
   public static void validateFullName( String fullname ) throws InputValidationException
   {
      if( fullname == null )
      {
          return;
      }      

      if( fullname.length() > MAX_CHARACTERS_FULLNAME )
      {
         throw new InputValidationException( new LocalizableMessage( "Cannot be longer than {0} characters",
               String.valueOf( MAX_CHARACTERS_FULLNAME ) ), "fullname" );
      }
   }
   
   /**
    * Uses the default locale's lower-casing. A null name throws NullPointerException.
    */
   public static String normaliseUserName( String userName )
   {
      return userName.toLowerCase();
   }
   
   /**
    * Always true for this class.
    */
   public boolean isUser()
   {
      return true;
   }
}
