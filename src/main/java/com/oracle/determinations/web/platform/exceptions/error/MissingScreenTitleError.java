/*
 * Application error for a screen ID that has no title. The ID is kept for callers and quoted in
 * the message.
 */
package com.oracle.determinations.web.platform.exceptions.error;

import com.oracle.determinations.web.platform.exceptions.WebDeterminationsException;

public class MissingScreenTitleError
  extends WebDeterminationsException
  implements WebDeterminationsError
{
  private final String
    screenName;

  public MissingScreenTitleError(String screenName)
  {
    super("Missing title for screen ID '"+screenName+"'.");

    this.screenName=screenName;
  }

  public String getScreenName()
  {
    return this.screenName;
  }
}
