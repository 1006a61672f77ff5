package com.oracle.determinations.siebel.io.exception;

/**
 * Represents instances where a Date as a string is formatted incorrectly.
 */
public final class OPADateFormatException extends RuntimeException
  {
  private static final long serialVersionUID = 1L;
  
  public OPADateFormatException(String message, Throwable throwable)
    {
    super(message, throwable);
    }

  public OPADateFormatException(String message)
    {
    this(message, null);
    }

  /**
   * Takes its message from the cause, or uses an empty string without one.
   */
  public OPADateFormatException(Throwable throwable)
    {
    this(throwable != null ? throwable.getMessage() : "", throwable);
    }

  }
