package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.util.text.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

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
    * Keyed by ExecArgumentEnum. An entry can be present with a null value, so hasArgument and
    * getArgument can disagree.
    */
   private Map<ExecArgumentEnum,String> argumentMap = new HashMap<>();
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
      HubExecUtil.setArguments(argumentMap, args);
      setOS();
   }

   public HubExecCommand(Properties p, Map<ExecArgumentEnum,String> argumentMap)
   {
      this.properties = p;
      // The map constructor leaves args null, so getArgs returns null. The caller's map is copied,
      // so later changes to it do not reach this command.
      this.args = null;
      this.argumentMap = new HashMap<>(argumentMap.size());
      this.argumentMap.putAll(argumentMap);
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

   public Map<ExecArgumentEnum,String> getArgumentMap()
   {
      return argumentMap;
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
   public String getArgument(ExecArgumentEnum arg)
   {
      return argumentMap.get(arg);
   }

   public boolean hasArgument(ExecArgumentEnum name)
   {
      // True for entries stored with a null value, such as CUSTOMER.
      return argumentMap.containsKey(name);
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
