package com.oracle.determinations.batch.exceptions;

/**
 * Error reading case data from a data table.
 */
public class ReaderException extends DeterminationsBatchException {

   private static final long serialVersionUID = 1L;

   public ReaderException(String message) {
      super(message);
   }

   public ReaderException(String message, Throwable cause) {
      super(message, cause);
   }
}
