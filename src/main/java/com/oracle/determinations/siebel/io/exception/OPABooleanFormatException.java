/*
 * An unchecked exception for a Boolean value in the wrong format, built from a message, a cause,
 * or both.
 */
package com.oracle.determinations.siebel.io.exception;

/**
 * Represents instances where a Boolean value is formatted incorrectly.
 */
public final class OPABooleanFormatException extends RuntimeException
  {
  private static final long serialVersionUID = 1L;
  
  public OPABooleanFormatException(String message, Throwable throwable)
    {
    super(message, throwable);
    }

  public OPABooleanFormatException(String message)
    {
    this(message, null);
    }

  public OPABooleanFormatException(Throwable throwable)
    {
    // When only a cause is given, its message is reused. A null cause gives an empty message.
    this(throwable != null ? throwable.getMessage() : "", throwable);
    }

  }
