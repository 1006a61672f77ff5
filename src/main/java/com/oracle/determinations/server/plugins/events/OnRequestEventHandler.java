package com.oracle.determinations.server.plugins.events;

/**
 * Event Plugin for when a request is received.
 */
public interface OnRequestEventHandler extends DSEventHandler {

  /**
   * Handle On_Request event.
   */
  public void handleEvent( Object source, OnRequestEvent event );
  
  
}
