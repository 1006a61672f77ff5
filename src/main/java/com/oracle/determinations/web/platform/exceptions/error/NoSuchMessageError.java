/*
 * Application error for a message key that is absent from a locale's messages. The key and locale
 * are kept for callers.
 */
package com.oracle.determinations.web.platform.exceptions.error;

import com.oracle.determinations.web.platform.exceptions.WebDeterminationsException;

public class NoSuchMessageError
  extends WebDeterminationsException
  implements WebDeterminationsError
{
  private final String
    msgKey;

  private final String
    locale;

  /**
   * Both arguments are quoted in the message and stored, so callers can report them separately.
   */
  public NoSuchMessageError(String msgKey, String locale)
  {
    super("Could not find message key '"+msgKey+"' for messages in locale '"+locale+"'");
    this.msgKey = msgKey;
    this.locale = locale;
  }

  public String getMsgKey()
  {
    return this.msgKey;
  }

  public String getLocale()
  {
    return this.locale;
  }
}
