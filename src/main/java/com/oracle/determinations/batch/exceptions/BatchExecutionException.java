package com.oracle.determinations.batch.exceptions;

/**
 * An exception processing the Record, i.e. an exception occurred during inferencing.
 */
public class BatchExecutionException extends DeterminationsBatchException {
   /**
    * This exception is unchecked through DeterminationsBatchException, so methods need not declare
    * it.
    */
   private static final long serialVersionUID = 4735831574535695151L;

   public BatchExecutionException(String message) {
      super(message);
   }

   /**
    * This form keeps the underlying inferencing failure as the cause.
    */
   public BatchExecutionException(String message, Throwable throwable) {
      super(message, throwable);
   }
}
