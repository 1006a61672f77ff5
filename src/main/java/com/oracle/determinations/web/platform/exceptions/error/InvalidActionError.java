/*
 * Application error for a rejected action name. The name is kept for callers and quoted in the
 * message.
 */
package com.oracle.determinations.web.platform.exceptions.error;

import com.oracle.determinations.web.platform.exceptions.WebDeterminationsException;

public class InvalidActionError
  extends WebDeterminationsException
  implements WebDeterminationsError
{
  private final String
    action;

  public InvalidActionError(String action)
  {
    super("Invalid Action: "+action);
    this.action = action;
  }

  /**
   * The second argument is a reason string appended to the message, not a Throwable, so no cause
   * is chained.
   */
  public InvalidActionError(String action, String cause)
  {
    super("Invalid Action: "+action+". Reason: "+cause);
    this.action = action;
  }


  public String getAction()
  {
    return this.action;
  }
}
