/*
 * Application error raised when a screen cannot be rendered.
 */
package com.oracle.determinations.web.platform.exceptions.error;

import com.oracle.determinations.web.platform.exceptions.WebDeterminationsException;

public class RenderScreenError
  extends WebDeterminationsException
  implements WebDeterminationsError
{
  public final String
    description;

  /**
   * The description keeps the caller's text without the "Unable to render screen" prefix that
   * getMessage carries.
   */
  public RenderScreenError(String message)
  {
    super("Unable to render screen: "+message);
    this.description = message;
  }

  public String getDescription()
  {
    return this.description;
  }
}
