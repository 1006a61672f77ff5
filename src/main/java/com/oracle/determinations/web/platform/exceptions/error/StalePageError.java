/*
 * Application error for a stale page whose message always points the user to links for revisiting
 * previous screens.
 */
package com.oracle.determinations.web.platform.exceptions.error;

import com.oracle.determinations.web.platform.exceptions.WebDeterminationsException;

public class StalePageError
  extends WebDeterminationsException
  implements WebDeterminationsError
{
  public StalePageError(String message)
  {
    super("If you wish to revisit previous screens, please use one of the following links.");
  }
}
