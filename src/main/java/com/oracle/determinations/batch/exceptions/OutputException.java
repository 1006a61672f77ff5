package com.oracle.determinations.batch.exceptions;

/**
 * Any exception related to presenting output to the user, or writing intermediate files.
 */
public class OutputException extends DeterminationsBatchException {
   private static final long serialVersionUID = 6509719531185608562L;

   public OutputException(String message) {
      super(message);
   }

   /**
    * This form keeps the I/O failure as the cause, as createDirectory does.
    */
   public OutputException(String message, Throwable throwable) {
      super(message, throwable);
   }
}
