/*
 * Unchecked exception for a screen or control that could not be translated, using a default or
 * caller-supplied message.
 */
package com.oracle.determinations.web.platform.exceptions;

public class ScreenModelException
  extends WebDeterminationsException
{
  public ScreenModelException()
  {
    super("Could not translate this screen/control.");
  }
  public ScreenModelException(String msg)
  {
    super(msg);
  }
}
