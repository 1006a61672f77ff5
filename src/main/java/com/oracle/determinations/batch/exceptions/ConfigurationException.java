package com.oracle.determinations.batch.exceptions;

/**
 * Configuration error: a bad option, configuration file or mapping.
 */
public class ConfigurationException extends DeterminationsBatchException {

   private static final long serialVersionUID = 1L;

   public ConfigurationException(String message) {
      super(message);
   }

   public ConfigurationException(String message, Throwable cause) {
      super(message, cause);
   }
}
