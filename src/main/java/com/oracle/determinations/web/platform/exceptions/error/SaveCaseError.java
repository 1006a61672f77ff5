/*
 * Final application error for a case save that failed, carrying only a message and an optional
 * cause.
 */
package com.oracle.determinations.web.platform.exceptions.error;

import com.oracle.determinations.web.platform.exceptions.WebDeterminationsException;

public final class SaveCaseError
  extends WebDeterminationsException
  implements WebDeterminationsError
{
  public SaveCaseError(String message)
  {
    super(message);
  }

  public SaveCaseError(String message, Throwable cause)
  {
    super(message, cause);
  }
}
