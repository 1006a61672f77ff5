package com.oracle.determinations.batch;

import com.oracle.determinations.batch.exceptions.DeterminationsBatchException;

/**
 * Interface that defines case data inputs.
 *
 */
public interface CaseProvider {
  /**
   * Retrieves the next batch row to process.
   *
   * @return The next batch row to process.
   * @throws DeterminationsBatchException Unable to read row.
   */
  Case readNextCase() throws DeterminationsBatchException;

  /**
   * Release any resources.
   */
  void close();
}
