package com.oracle.determinations.interview.engine.events;

import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;

/**
 * <p>
 * An interview event delivered before submitted screen data is processed.
 * </p>
 */
public final class BeforeSubmitDataEvent implements InterviewSessionEvent
{
  /**
   * The submitted data, delivered before it is processed. Both references are stored as given with
   * no setters, so handlers see the caller's objects.
   */
  private InterviewUserData screenData;

  private TransactionResult result;

  public BeforeSubmitDataEvent(InterviewUserData screenData, TransactionResult result)
  {
    this.screenData = screenData;
    this.result = result;
  }

  /**
   * Get the data that has been submitted.
   */
  public InterviewUserData getScreenData()
  {
    return this.screenData;
  }

  /**
   * Get the transaction result associated with this submission.
   */
  public TransactionResult getResult()
  {
    return this.result;
  }

}
