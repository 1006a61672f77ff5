package com.oracle.determinations.web.platform.exceptions;

/**
 * Root class of the Determinations Web Runtime's unchecked Exception hierarchy.
 */
public class WebDeterminationsException
  extends RuntimeException
{
  /**
   * Unchecked, so methods that throw this or a subclass need not declare it.
   */
  public  WebDeterminationsException()
  {
    super();
  }
  public  WebDeterminationsException(String msg)
  {
    super(msg);
  }
  public  WebDeterminationsException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
  public  WebDeterminationsException(Throwable cause)
  {
    super(cause);
  }
}
