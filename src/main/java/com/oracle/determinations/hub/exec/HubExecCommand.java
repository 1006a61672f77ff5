package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.util.text.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.Logger;

/**
 * The Base class for all Hub exec commands
 *
 */
public abstract class HubExecCommand
{
   private final Properties properties;
   private final String[] args;
   /**
    * Keyed by argument name ("-name=value"); an entry can be present with a null value, so
    * hasArgument and getArgument can disagree. Switches ("-name") are kept apart in switchSet.
    */
   private Map<String,String> argumentMap = new HashMap<>();
   private Set<String> switchSet = new HashSet<>();
   private boolean windowsOS;
   /**
    * Starts false. A command that never calls setSuccess(true) reports errors and makes the entry
    * points exit with status 1.
    */
   private boolean success = false;
   private String errorMessage;

   public abstract void exec() throws HubRuntimeException;

   public HubExecCommand(Properties p, String[] args)
   {
      this.properties = p;
      this.args = args;
      // The array constructor keeps the raw args for getArgs and also parses them into the map.
      HubExecUtil.setArguments(argumentMap, switchSet, args);
      setOS();
   }

   public HubExecCommand(Properties p, Map<String,String> argumentMap, Set<String> switchSet)
   {
      this.properties = p;
      // The map constructor leaves args null, so getArgs returns null. The caller's map and set are
      // copied, so later changes to them do not reach this command.
      this.args = null;
      this.argumentMap = new HashMap<>(argumentMap);
      if (switchSet != null) {
         this.switchSet = new HashSet<>(switchSet);
      }
      setOS();
   }

   private void setOS()
   {
      this.windowsOS = HubExecUtil.isWindowsOS();
   }

   public boolean isSuccess()
   {
      return success;
   }

   protected void setSuccess(boolean success)
   {
      this.success = success;
   }

   public String getErrorMessage()
   {
      return errorMessage;
   }

   protected void setErrorMessage(String errorMessage)
   {
      this.errorMessage = errorMessage;
   }

   public Map<String,String> getArgumentMap()
   {
      return argumentMap;
   }

   public Set<String> getSwitchSet()
   {
      return switchSet;
   }

   public Properties getProperties()
   {
      return properties;
   }


   public String getProperty(String key)
   {
      return properties.getProperty(key);
   }

   public String getProperty(String key, String defaultValue)
   {
      // The default is used only when the key has no value. An empty string in the properties is
      // returned as it is.
      String value = properties.getProperty(key) != null ? properties.getProperty(key) : defaultValue;
      return value;
   }

   public Integer getIntegerProperty(String key)
   {
      String property = getProperty(key);
      // A value that StringUtils.isEmpty treats as empty gives null. Non-numeric text throws
      // NumberFormatException.
      return StringUtils.isEmpty(property) ? null : Integer.valueOf(Integer.parseInt(property));
   }

   public String[] getArgs()
   {
      return args;
   }

   // note, even if this returns null, the hashmap may be configured with an entry of null
   public String getArgument(String name)
   {
      return argumentMap.get(name);
   }

   public String getArgument(ExecArgumentEnum arg)
   {
      return getArgument(arg.argName);
   }

   public boolean hasArgument(String name)
   {
      // True for entries stored with a null value.
      return argumentMap.containsKey(name);
   }

   /**
    * A switch argument (one without a value) is looked up among the switches.
    */
   public boolean hasArgument(ExecArgumentEnum arg)
   {
      return arg.noValue ? hasSwitch(arg.argName) : hasArgument(arg.argName);
   }

   public boolean hasSwitch(String name)
   {
      return switchSet.contains(name);
   }

   public void setArgument(String name, String value)
   {
      argumentMap.put(name, value);
   }

   public void setSwitch(String name, boolean set)
   {
      if (set)
      {
         switchSet.add(name);
      }
      else
      {
         switchSet.remove(name);
      }
   }

   public void setArgument(ExecArgumentEnum arg, String value)
   {
      setArgument(arg.argName, value);
   }

   /**
    * Sets or clears a switch; for an argument with a value, clearing removes it and setting keeps
    * it (with no value when it had none).
    */
   public void setOrClearArgument(ExecArgumentEnum arg, boolean set)
   {
      if (arg.noValue)
      {
         setSwitch(arg.argName, set);
      }
      else if (!set)
      {
         argumentMap.remove(arg.argName);
      }
      else if (!argumentMap.containsKey(arg.argName))
      {
         argumentMap.put(arg.argName, null);
      }
   }

   public boolean isWindowsOS()
   {
      return windowsOS;
   }

   protected abstract Logger getLog();

   public void printResult()
   {
      if (success)
      {
         System.out.println("Command executed successfully");
      }
      else
      {
         System.out.println("There were errors executing the command");
         if (errorMessage != null)
            System.out.println(errorMessage);
      }
   }

   public void println(String message)
   {
      System.out.println(message);
   }

   /**
    * With error set, the message also becomes errorMessage, which printResult shows on failure.
    * The last such message wins.
    */
   public void printlnAndLogInfo(String message, boolean error)
   {
      System.out.println(message);
      Logger log = getLog();
      if (log != null)
      {
         log.info(message);
      }
      if (error)
         setErrorMessage(message);
   }

   public void printlnAndLogInfo(String message)
   {
      printlnAndLogInfo(message, false);
   }

   public void printlnAndLogInfo(String message, Logger log)
   {
      System.out.println(message);

      if (log != null)
      {
         log.info(message);
      }
   }
   
   
   /**
    * Does nothing by default. Subclasses can print what they will do before the interactive
    * confirmation.
    */
   public void printActionSummary()
   {
      
   }

}
