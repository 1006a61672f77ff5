package com.oracle.determinations.util.xml;

/**
 * Thrown by an {@link XMLWriter} for a call that cannot be written, such as attribute names and
 * values that do not pair up.
 */
public class XMLWriterException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public XMLWriterException(String message)
  {
    super(message);
  }

  public XMLWriterException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
