/*
 * Application error holding the URL of a document generation server that a request to it failed
 * against.
 */
package com.oracle.determinations.web.platform.exceptions.error;

import com.oracle.determinations.web.platform.exceptions.WebDeterminationsException;

public class DocumentGenerationServerError
  extends WebDeterminationsException
  implements WebDeterminationsError
{
  private final String
    targetUrl;

  public DocumentGenerationServerError(String targetUrl)
  {
    this.targetUrl = targetUrl;
  }

  public String getTargetUrl()
  {
    return this.targetUrl;
  }

  /**
   * The constructor passes no message upward, so the text is built here from targetUrl on each
   * call, and a null URL appears as "null".
   */
  @Override
  public String getMessage()
  {
    return "There was a problem communicating with the document generation server at "+this.targetUrl;
  }
}
