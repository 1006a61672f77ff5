/*
 * Builds ready-made ArgumentPrompt objects for deployment and database settings, each an anonymous
 * subclass of BaseArgumentPromp that overrides only what differs: validation, masked input or a
 * second confirming entry. Callers pass the ExecArgumentEnum under which the answer is stored.
 * HubExecConsolePrompter calls validate on each entry, prints the message of any exception it
 * throws, and asks again until a value passes.
 */
package com.oracle.determinations.hub.exec;

import java.util.regex.Pattern;

/**
 * A collection of commonly used prompts. This allows for a uniform access to the
 * same functionality
 *
 */
public final class HubExecCommonPrompts
{
   private HubExecCommonPrompts()
   {
      // prevent instantiation
   }

   /**
    * Matches one or more word characters (letters, digits, underscore) across the whole value, so
    * "sys_admin" passes but "sys admin" does not.
    */
   private static final Pattern WORD = Pattern.compile("^\\w+$");

   public static ArgumentPrompt getDeployNamePrompt(ExecArgumentEnum argName)
   {
      return new BaseArgumentPromp(argName, "Enter the deployment name")
      {
         @Override
         public void validate(String value) throws Exception
         {
            HubExecUtil.normaliseAndCheckDeploymentName(value);
         }
      };
   }

   /**
    * The key is read masked and typed twice; the console prompter keeps it only when both entries
    * are equal, though a blank value skips the second entry.
    */
   public static ArgumentPrompt getEncryptionKeyPrompt(ExecArgumentEnum argName)
   {
      return new BaseArgumentPromp(argName, "Enter the deployment encryption key")
      {
         @Override
         public void validate(String value) throws Exception
         {
            HubExecUtil.validateEncryptionKey(value);
         }

         @Override
         public boolean isProtected()
         {
            return true;
         }

         @Override
         public boolean isConfirm()
         {
            return true;
         }

         @Override
         public String getConfirmPrompt()
         {
            return "Confirm the deployment encryption key";
         }
      };
   }

   public static ArgumentPrompt getOracleDBConnectionPrompt(ExecArgumentEnum argName)
   {
      return new BaseArgumentPromp(argName, "Enter the Database connection server and port (including identifier/SID/tnsname)")
      {
         @Override
         public void validate(String value) throws Exception
         {
            // Trimming makes a whitespace-only entry such as "   " fail as well as an empty one.
            if (value == null || value.trim().length() < 1)
               throw new Exception("Empty Database connection is not valid");
         }
      };
   }

   public static ArgumentPrompt getDBConnectionPrompt(ExecArgumentEnum argName)
   {
      return new BaseArgumentPromp(argName, "Enter the Database connection server and port")
      {
         @Override
         public void validate(String value) throws Exception
         {
            if (value == null || value.trim().length() < 1)
               throw new Exception("Empty Database connection is not valid");
         }
      };
   }

   public static ArgumentPrompt getDBUserPrompt(ExecArgumentEnum argName)
   {
      return new BaseArgumentPromp(argName, "Enter Datasource user")
      {
         @Override
         public void validate(String value) throws Exception
         {
            // Only null is rejected here, so an empty user name passes this check.
            if (value == null)
            {
               throw new Exception("Datasource user is not valid");
            }
         }
      };
   }


   /**
    * With no validate override, the password keeps the base prompt's validation and only masks the
    * input.
    */
   public static ArgumentPrompt getDBPasswordPrompt(ExecArgumentEnum argName)
   {
      return new BaseArgumentPromp(argName, "Enter Datasource password")
      {
         @Override
         public boolean isProtected()
         {
            return true;
         }
      };
   }

   public static ArgumentPrompt getDBAdminUserPrompt(ExecArgumentEnum argName)
   {
      return new BaseArgumentPromp(argName, "Enter Database administrative user")
      {
         @Override
         public void validate(String value) throws Exception
         {
            // Because of the WORD pattern, an empty entry fails as well as one containing spaces
            // or punctuation.
            if (value == null || !WORD.matcher(value).matches())
               throw new Exception("Database administrative user is not valid");
         }
      };
   }

   public static ArgumentPrompt getDBAdminPasswordPrompt(ExecArgumentEnum argName)
   {
      return new BaseArgumentPromp(argName, "Enter Database administrative password")
      {
         @Override
         public boolean isProtected()
         {
            return true;
         }
      };
   }

   public static ArgumentPrompt getTablespacePathPrompt(ExecArgumentEnum argName)
   {
      // The empty body keeps every behaviour of the base prompt; only the prompt text differs.
      return new BaseArgumentPromp(argName, "Enter a path and filename to the tablespace file to create (.dbf file)")
      {
      };
   }

}
