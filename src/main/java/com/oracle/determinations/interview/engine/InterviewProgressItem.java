package com.oracle.determinations.interview.engine;

/** A single item of interview progress, such as a page.
 */
public interface InterviewProgressItem {

  /**
   * A name and an active flag are all an item exposes.
   */
  public String getName();
  public boolean isActive();
  
}
