/*
 * Event raised with the session context, the request URI and an InterviewSession, for
 * OnInterviewSessionCreatedEventHandler implementations. All three fields are final and have no
 * setters, so handlers can read them but cannot replace them.
 */
package com.oracle.determinations.interview.web.common.eventmodel.events;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.util.URI;

public final class OnInterviewSessionCreatedEvent implements PlatformEvent
{

  private final URI whichURI;
  private final SessionContext context;
  private final InterviewSession session;
  
  /**
   * The parameter order (context, URI, session) is not the field order. The three types differ, so
   * the compiler rejects any call that swaps them, and the constructor does no null checks.
   */
  public OnInterviewSessionCreatedEvent( SessionContext context, URI whichURI, InterviewSession session )
  {
    this.context  = context;
    this.whichURI = whichURI;
    this.session  = session;
  }

  public URI getURI()
  {
    return this.whichURI;
  }

  public SessionContext getContext()
  {
    return this.context;
  }

  public InterviewSession getSession()
  {
    return this.session;
  }
}
