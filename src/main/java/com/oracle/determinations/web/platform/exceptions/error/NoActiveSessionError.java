/*
 * Application error for a request that needs an interview session when none is available.
 */
package com.oracle.determinations.web.platform.exceptions.error;

import com.oracle.determinations.web.platform.exceptions.WebDeterminationsException;

public class NoActiveSessionError
  extends WebDeterminationsException
  implements WebDeterminationsError
{
  /**
   * Supplies a fixed default message when the caller has none.
   */
  public NoActiveSessionError()
  {
    super("No interview session available.");
  }

  public NoActiveSessionError(String msg)
  {
    super(msg);
  }
}
