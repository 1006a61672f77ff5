package com.oracle.determinations.interview.engine.events;

/**
 * <p>
 * Interview plugin event fired when commentary is requested.
 * </p>
 */
public final class OnRequestCommentaryEvent implements
                                        InterviewSessionEvent
{
  /**
   * Set once.
   */
  private final String target;

  public OnRequestCommentaryEvent(String target)
  {
    this.target = target;
  }

  /**
   * Get the target for which commentary was requested.
   */
  public String getTarget()
  {
    return target;
  }
}
