package com.oracle.determinations.hub.exception;

import com.oracle.determinations.util.localization.LocalizableMessage;

import java.text.MessageFormat;

/**
 * Carries two forms of one message: a formatted string for logs and the LocalizableMessage for
 * display.
 */
public class HubPermissionException
   extends RuntimeException
   implements DisplayableMessageException
{
   private static final long serialVersionUID = 1L;

   LocalizableMessage displayableMessage;

   /**
    * False means the permission failure does not come from the current user's own rights.
    */
   private boolean isUserPermissionIssue;
     
   @Override
   public LocalizableMessage getDisplayableMessage()
   {
      return displayableMessage;
   }
   
   /**
    * Constructor.
    * 
    * @param msg the internationalizable message
    * @param issueUserPermission true if the permission issue is a result of the user not having the permission
    */
   public HubPermissionException(LocalizableMessage msg, boolean issueUserPermission)
   {
      // The plain exception text is the pattern filled with the message's own arguments. msg must
      // not be null, or this throws before any field is set.
      super(MessageFormat.format(msg.getMessageUnformatted(), msg.getMessageArgs()));
      displayableMessage = msg;
      isUserPermissionIssue = issueUserPermission;
   }
   
   /**
    * Constructor.
    * <br>
    * Note: defaults to user permission issue unless otherwise specified.
    *  
    * @param msg the internationalizable message
    */
   public HubPermissionException(LocalizableMessage msg)
   {
      this(msg, true);
   }

   /**
    * Returns true if the permission issue is a result of the user not having the permission
    */
   public boolean getIsUserPermissionIssue() {
      return isUserPermissionIssue;
   }
}
