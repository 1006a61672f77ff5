/*
 * Event carrying the session context and the request URI for OnRequireSessionEventHandler
 * implementations. Neither field has a setter, so both stay fixed after construction even though
 * they are not final.
 */
package com.oracle.determinations.interview.web.common.eventmodel.events;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.util.URI;

public final class OnRequireSessionEvent implements PlatformEvent
{
  private URI whichURI;
  private SessionContext context;

  public OnRequireSessionEvent( SessionContext context, URI uri )
  {
    this.whichURI = uri;
    this.context = context;
  }

  public URI getRequestURI()
  {
    return this.whichURI;
  }

  public SessionContext getContext()
  {
    return this.context;
  }
}
