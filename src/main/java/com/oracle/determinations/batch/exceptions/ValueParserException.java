package com.oracle.determinations.batch.exceptions;

/**
 * A value could not be parsed as expected.
 */
public class ValueParserException extends DeterminationsBatchException {
   private static final long serialVersionUID = -8432630905799383747L;

   public ValueParserException(String message) {
      super(message);
   }
   /**
    * This form keeps the underlying parse failure as the cause.
    */
   public ValueParserException(String message, Throwable throwable) {
      super(message, throwable);
   }
}
