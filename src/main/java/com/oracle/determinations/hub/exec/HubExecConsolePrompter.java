package com.oracle.determinations.hub.exec;

import java.util.HashMap;
import java.util.Map;

/**
 * The Console Prompter to use in the case of the Console Prompt class
 *
 */
public final class HubExecConsolePrompter
{
   /**
    * Console driver for the argument prompts
    *
    * @param title The title of the UI
    * @param description The description of the inputs that the UI requires
    * @param prompts The different inputs. @see ArgumentPrompt
    * @return The values the user has entered for each of the prompts, keyed by argument name.
    */
   public Map<ExecArgumentEnum,String> collectArgument(String title, String description, ArgumentPrompt ... prompts)
   {
      // Values are keyed by prompt name. Two prompts with the same name leave only the later
      // value.
      Map<ExecArgumentEnum,String> values = new HashMap<>();

      if (title != null)
         System.out.println("\n\n\n" + title + "\n");

      if (description != null)
         System.out.println(description + "\n");

      for (ArgumentPrompt p : prompts)
      {
         // ask the users for the same parameter until they enter a valid value
         for (;;)
         {
            // if the prompt has a default value, add it to the prompt string
            String display = p.showDefault() && !HubExecUtil.isBlank(p.getDefault()) ?
                  p.getPrompt() + " (default: " + p.getDefault() + "): " : p.getPrompt() + ": ";

            String value;
            if (p.isProtected())
               value = String.valueOf(System.console().readPassword(display));
            else
               value = System.console().readLine(display);

            // check to see if the user asked to quit this console application and if so,
            // exit now
            HubExecUtil.exitOnArgument(value);

            // if the user entered empty for this value, then treat it as the default
            if ((p.getDefault() != null) && (value.trim().length() < 1))
            {
               value = p.getDefault();
               values.put(p.getName(), value);
               break; // exit from fixing the argument value
            }
            else
            {
               try
               {
                  p.validate(value);
               }
               catch (Exception e)
               {
                  String message = ((e.getMessage() != null) ? e.getMessage() : "the value entered is invalid");
                  // The message is used as a printf format with the entered value as its argument,
                  // so a message containing %s shows the value.
                  System.out.printf("  " + message + "\n", value);
                  continue;
               }
            }

            // check if we need to ask twice for the same value
            if (!p.isConfirm() || HubExecUtil.isBlank(value))
            {
               values.put(p.getName(), value);
               break; // exit from fixing the argument value
            }
            else
            {
               // ask again for the value again, but to confirm
               String confirmValue;
               if (p.isProtected())
                  confirmValue = new String(System.console().readPassword(p.getConfirmPrompt() + ": "));
               else
                  confirmValue = System.console().readLine(p.getConfirmPrompt() + ": ");

               // On a mismatch the loop starts again from the first prompt, not just the
               // confirmation.
               if (value.equals(confirmValue))
               {
                  values.put(p.getName(), value);
                  break;
               }

               System.out.println("  confirm value must be the same as the original value\n");
            }
         }
      }


      return values;
   }

   public void confirmPrompt(String title, String description, String display)
   {

      if (title != null)
         System.out.println("\n\n\n" + title + "\n");

      if (description != null)
         System.out.println(description + "\n");

      if (display == null)
         display = "";

      // Any input other than the quit word returns, and the caller proceeds.
      String value = System.console().readLine(display);
      HubExecUtil.exitOnArgument(value);
   }
}
