/*
 * Application error for a document whose template was never set, keeping the document name.
 */
package com.oracle.determinations.web.platform.exceptions.error;

import com.oracle.determinations.web.platform.exceptions.WebDeterminationsException;

public class NullTemplateError
  extends WebDeterminationsException
  implements WebDeterminationsError
{
  private final String
    documentName;

  public NullTemplateError(String documentName)
  {
    this.documentName = documentName;
  }

  public String getDocumentName()
  {
    return this.documentName;
  }

  /**
   * The constructor passes no message upward, so this builds it from documentName on each call.
   */
  @Override
  public String getMessage()
  {
    return "The template for the document '"+this.documentName+"' was not set";
  }
}
