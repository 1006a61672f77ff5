/*
 * Application error for a locale that has no resource bundles, keeping the locale for callers.
 */
package com.oracle.determinations.web.platform.exceptions.error;

import com.oracle.determinations.web.platform.exceptions.WebDeterminationsException;

public class NoResourcesForLocaleError
  extends WebDeterminationsException
  implements WebDeterminationsError
{
  private final String
    locale;

  public NoResourcesForLocaleError(String locale)
  {
    super("Missing resource bundles for locale: "+locale);
    this.locale = locale;
  }

  public String getLocale()
  {
    return this.locale;
  }

  /**
   * Derives the expected file name from the locale. For example, locale "fr" gives
   * "messages.fr.properties".
   */
  public String getPropertiesFileName()
  {
    return "messages."+locale+".properties";
  }
}
