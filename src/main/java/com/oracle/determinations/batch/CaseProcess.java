package com.oracle.determinations.batch;

/**
 * Interface that defines a processing method for a case object.
 */
public interface CaseProcess {
  /**
   * All processing for a case is performed here.
   *
   * @param entity - Case to process.
   */
  void think(final Case entity);
}
