package com.oracle.determinations.interview.engine.events;

import com.oracle.determinations.interview.engine.InterviewSession;

/**
 * <p>
 * An Interview Engine event fired when a new interview session has been
 * created.
 * </p>
 * 
 * @see BeforeSessionDestroyedEvent
 */
public final class OnSessionCreatedEvent implements InterviewSessionEvent
{
  /**
   * Set once in the constructor. It pairs with BeforeSessionDestroyedEvent, which carries a
   * session about to be destroyed.
   */
  private InterviewSession createdSession;

  public OnSessionCreatedEvent(InterviewSession createdSession)
  {
    this.createdSession = createdSession;
  }

  /** Get the newly created session. */
  public InterviewSession getCreatedSession()
  {
    return this.createdSession;
  }
}
