package com.oracle.determinations.batch.exceptions;

/**
 * Error reading from or writing to a data source (database or files).
 */
public class DataSourceException extends DeterminationsBatchException {

   private static final long serialVersionUID = 1L;

   public DataSourceException(String message) {
      super(message);
   }

   public DataSourceException(String message, Throwable cause) {
      super(message, cause);
   }
}
