/*
 * Unchecked batch exception for metadata problems, built only from a message with no cause.
 */
package com.oracle.determinations.batch.exceptions;

/**
 * A problem with Meta data
 */
public class MetaDataException extends DeterminationsBatchException {

   private static final long serialVersionUID = -1607365893096880691L;

   public MetaDataException(String message) {
      super(message);
   }

}
