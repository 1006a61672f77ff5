/*
 * Application error, a TemplateException subtype, for a named template that is not a valid screen
 * template. The name, the built message and an optional cause all go to the superclass.
 */
package com.oracle.determinations.web.platform.exceptions.error;

import com.oracle.determinations.web.platform.exceptions.TemplateException;

public class InvalidScreenTemplateError
  extends TemplateException
  implements WebDeterminationsError
{
  public InvalidScreenTemplateError(String templateName)
  {
    super(templateName, "Template is not a valid screen template: "+templateName);
  }

  public InvalidScreenTemplateError(String templateName, Throwable cause)
  {
    super(templateName, "Template is not a valid screen template: "+templateName, cause);
  }
}
