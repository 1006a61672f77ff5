package com.oracle.determinations.batch.exceptions;

/**
 * Abstract base class for Determinations Batch Exceptions.
 */
public abstract class DeterminationsBatchException extends RuntimeException {

   /**
    * This class extends RuntimeException, so subclasses need no throws clause. Catching this type
    * handles every batch exception subclass.
    */
   private static final long serialVersionUID = 1L;

   /** 
    * @see RuntimeException#RuntimeException() 
    */
   public DeterminationsBatchException() {
      super();
   }
   
   /**
    * @see RuntimeException#RuntimeException(java.lang.String) 
    */
   public DeterminationsBatchException(String message) {
      super(message);
   }
   
   /**
    * @see RuntimeException#RuntimeException(java.lang.String, java.lang.Throwable) 
    */
   public DeterminationsBatchException(String message, Throwable cause) {
      super(message, cause);
   }
   
}
