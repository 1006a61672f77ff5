package com.oracle.determinations.web.platform.exceptions;

/**
 * A failure with a named resource; the name is kept for the error's message.
 */
public class ResourceException
  extends WebDeterminationsException
{
  private final String resourceName;

  public ResourceException(String resourceName, String msg)
  {
    super(msg);
    this.resourceName = resourceName;
  }

  public ResourceException(String resourceName, String msg, Throwable cause)
  {
    super(msg, cause);
    this.resourceName = resourceName;
  }

  public String getResourceName()
  {
    return this.resourceName;
  }
}
