/*
 * An unchecked exception for a data conversion that failed, built from a message, a cause, or
 * both.
 */
package com.oracle.determinations.siebel.io.exception;

/**
 * Represents instances where we encounter a data conversion problem.
 */
public final class OPADataConversionException extends RuntimeException
  {
  private static final long serialVersionUID = 1L;
  
  public OPADataConversionException(String message, Throwable throwable)
    {
    super(message, throwable);
    }

  public OPADataConversionException(String message)
    {
    this(message, null);
    }

  public OPADataConversionException(Throwable throwable)
    {
    // A null cause gives an empty message rather than null; otherwise the cause's own message is
    // copied.
    this(throwable != null ? throwable.getMessage() : "", throwable);
    }

  }
