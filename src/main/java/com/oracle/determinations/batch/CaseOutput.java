package com.oracle.determinations.batch;

/**
 * Interface that provides batch row output functionality.
 *
 */
public interface CaseOutput {
  /**
   * Binds a Determinations entity instance to a data row.
   *
   * @param bcase - Batch row and session.
   */
  void bindInferredEntities(final Case bcase);

  /**
   * Saves the output for the row of data. Each time this method is called a
   * new row of data will be output. All row fields must be specified.
   *
   * @param bcase - Batch row and session.
   */
  void output(final Case bcase);

  /**
   * Returns the number of output rows that have been written.
   *
   * @return The number of rows that have been written.
   */
  int getCaseCount();

  /**
   * Finalise the output, writing meta-data and summary information as
   * required. No further rows should be output once this method has been
   * called.
   */
  void finalise();

  /**
   * Release any resources.
   */
  void close();
}
