package com.oracle.determinations.interview.engine.events;

import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;

/**
 * <p>
 * Interview plugin event fired during the processing of submitted screen data.
 * </p>
 *
 * @see BeforeSubmitDataEvent
 * @see OnCommitEvent
 */

public final class OnSubmitDataEvent
  implements InterviewSessionEvent
{
  /**
   * The null initialisers are always overwritten by the constructor, so either getter returns null
   * only when null was passed in.
   */
  private InterviewUserData screenData = null;
  private TransactionResult result = null;

  /** Constructor
   *  @param screenData the {@link InterviewUserData} object for the screen.
   */
  public OnSubmitDataEvent(InterviewUserData screenData, TransactionResult result)
  { 
    this.screenData = screenData;
    this.result = result;
  }
  
  /** 
   * Get the screen data for the entire screen.
   * This contains the data for the whole screen.
   */
  public InterviewUserData getScreenData ()
  {
    return screenData;
  }

  /**
   * Get the current transaction result.
   */  
  public TransactionResult getResult()
  {
    return this.result;
  }

}
