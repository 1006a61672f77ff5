package com.oracle.determinations.interview.engine.events;

import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;

/**
 * <p>
 * Interview plugin event fired when the processing of user input data has been
 * rolled back.
 * </p>
 */

public final class OnSubmitRollbackEvent
  implements InterviewSessionEvent
{
  /**
   * The data that was to be committed and the result at the point of failure. The constructor
   * always replaces these null defaults.
   */
  private InterviewUserData inputData = null;
  private TransactionResult results = null;

  /** 
   * Constructor - create object
   * @param inputData The data that was to be committed.
   * @param results The transaction result at the point of failure.
   */
  public OnSubmitRollbackEvent(InterviewUserData inputData, TransactionResult results)
  { 
    this.inputData = inputData;
    this.results = results;
  }
  
  /**
   * Get the input data submitted.
   */
  public InterviewUserData getInputData()
  {
    return this.inputData;
  }

  /**
   * Get the results of the transaction.
   */
  public TransactionResult getResults()
  {
    return this.results;
  }

}
