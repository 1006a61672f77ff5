package com.oracle.determinations.interview.engine.events;

import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;

/**
 * <p>
 * Interview plugin event fired when submitted data is committed.
 * </p>
 *
 * @see OnSubmitDataEvent
 */
public final class OnCommitEvent implements
                               InterviewSessionEvent
{


  /**
   * Holds the committed data and the transaction result passed at construction. Neither has a
   * setter, so both stay fixed for the life of the event.
   */
  private InterviewUserData committedData;

  private TransactionResult results;

  public OnCommitEvent(InterviewUserData committedData,
                       TransactionResult results)
  {
    this.committedData = committedData;
    this.results = results;
  }

  /** Get the committed data. */
  public InterviewUserData getCommittedData()
  {
    return committedData;
  }

  /** Get the transaction result object associated with the commit. */
  public TransactionResult getResults()
  {
    return results;
  }
}
