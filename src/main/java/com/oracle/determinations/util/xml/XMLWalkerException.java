package com.oracle.determinations.util.xml;

/**
 * Unchecked failure of an {@link XMLWalker}: the document is not well formed, or it does not have
 * the element the caller required at that point.
 */
public class XMLWalkerException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public XMLWalkerException(String message)
  {
    super(message);
  }

  public XMLWalkerException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public XMLWalkerException(Throwable cause)
  {
    super(cause == null ? null : cause.getMessage(), cause);
  }
}
