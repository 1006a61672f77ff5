package com.oracle.determinations.server.plugins.events;

import com.oracle.determinations.server.plugins.DSPlugin;
import com.oracle.determinations.server.plugins.ServletContextRegisterArgs;
import com.oracle.determinations.util.plugins.events.handlers.EventHandler;

/**
 * Interface for various event handler plugins.
 */
public interface DSEventHandler extends EventHandler, DSPlugin {

  /**
   * Return instance of event handler plugin.
   */
  public DSEventHandler getInstance( ServletContextRegisterArgs registerArgs );
  
}
