/*
 * Application error for a document with no template in the given locale. Both names are kept for
 * callers.
 */
package com.oracle.determinations.web.platform.exceptions.error;

import com.oracle.determinations.web.platform.exceptions.WebDeterminationsException;

public class MissingTemplateError
  extends WebDeterminationsException
  implements WebDeterminationsError
{
  private final String
    documentName;

  private final String
    locale;

  public MissingTemplateError(String documentName, String locale)
  {
    this.documentName = documentName;
    this.locale       = locale;
  }

  public String getDocumentName()
  {
    return this.documentName;
  }

  public String getLocale()
  {
    return this.locale;
  }

  /**
   * The constructor passes no message upward, so the text is built here from both fields on each
   * call. A null field appears as "null".
   */
  @Override
  public String getMessage()
  {
    return "Can not find template for document '"+this.documentName+"' for locale '"+this.locale+"'.";
  }
}
