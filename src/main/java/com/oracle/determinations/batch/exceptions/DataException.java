/*
 * Unchecked batch exception for data errors that fit no narrower type; it may carry a message, a
 * cause, or neither.
 */
package com.oracle.determinations.batch.exceptions;

/**
 * Other non-specific Data error exception
 */
public class DataException extends DeterminationsBatchException {

   private static final long serialVersionUID = -4301244795208111149L;

   public DataException() {
      super();
   }

   public DataException(String message, Throwable cause) {
      super(message, cause);
   }

   public DataException(String message) {
      super(message);
   }
}
