package com.oracle.determinations.server.plugins.events;

import com.oracle.determinations.util.plugins.events.Event;

import javax.servlet.http.HttpServletRequest;

/**
 * Event Plugin on request. The OnRequestEvent event occurs when a decision service request is received from a client.
 */
public class OnRequestEvent implements Event {

  private final HttpServletRequest request;
  
  /**
   * The request is stored by reference, not copied, so changes made through it are seen by every
   * holder.
   */
  public OnRequestEvent( HttpServletRequest request ) {
    super();
    this.request = request;
  }
  
  /**
   * Get the decision service request in the form of an instance of {@link HttpServletRequest}.
   * @return Instance of {@link HttpServletRequest}.
   */
  public HttpServletRequest getRequest() {
    return request;
  }
}
