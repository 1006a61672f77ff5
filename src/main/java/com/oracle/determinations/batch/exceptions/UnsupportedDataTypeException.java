package com.oracle.determinations.batch.exceptions;

/**
 * The data type is not supported by the services, or not consistent with what is expected in the meta-data.
 */
public class UnsupportedDataTypeException extends DeterminationsBatchException {

   private static final long serialVersionUID = -2580241975669682721L;

   /**
    * This exception takes a message only and carries no cause.
    */
   public UnsupportedDataTypeException(String message) {
      super(message);
   }
}
