package com.oracle.determinations.interview.engine.events;

import com.oracle.determinations.interview.engine.InterviewSession;

/**
 * <p>
 * Interview plugin event fired when a session is about to be destroyed. As
 * this event is being fired the session hasn't been destroyed yet, so during
 * event handling other methods can still be called on the session.
 * </p>
 * 
 * @see OnSessionCreatedEvent
 */
public final class BeforeSessionDestroyedEvent implements
                                              InterviewSessionEvent
{
  /**
   * The session is not yet destroyed when handlers run, so its methods may still be called. The
   * reference is kept as given.
   */
  private InterviewSession session;
  
  /** Constructor */
  public BeforeSessionDestroyedEvent(InterviewSession sessionToBeDestroyed) {
    this.session = sessionToBeDestroyed;
  }
  
  /**
   * Get the session that is about to be destroyed.
   */
  public InterviewSession getSession() {
    return this.session;
  }  
}
