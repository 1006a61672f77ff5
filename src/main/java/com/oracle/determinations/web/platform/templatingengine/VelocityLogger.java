/*
 * A Velocity LogChute that discards all engine logging: it reports every level as disabled and
 * both log methods do nothing.
 */
package com.oracle.determinations.web.platform.templatingengine;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;

public class VelocityLogger implements LogChute
{

   public void init(RuntimeServices runtime) throws Exception
   {

   }

   public boolean isLevelEnabled(int logLevel)
   {
      return false;
   }

   public void log(int logLevel, String logMessage)
   {
   }

   public void log(int logLevel, String logMessage, Throwable exceptionThrown)
   {
   }

}
