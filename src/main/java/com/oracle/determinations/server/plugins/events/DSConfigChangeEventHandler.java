package com.oracle.determinations.server.plugins.events;

import com.oracle.determinations.util.plugins.events.handlers.EventHandler;

/**
 * Event handler interface for DS configuration change plugins.
 */
public interface DSConfigChangeEventHandler extends EventHandler {
  
  /**
   * Handle configuration change event.
   */
  public void handleEvent( Object source, DSConfigChangeEvent event );
}
