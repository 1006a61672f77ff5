/*
 * Application error, a TemplateException subtype, for a template that could not be parsed. The
 * name, the built message and an optional cause all go to the superclass.
 */
package com.oracle.determinations.web.platform.exceptions.error;

import com.oracle.determinations.web.platform.exceptions.TemplateException;

public class TemplateParseError
  extends TemplateException
  implements WebDeterminationsError
{
  public TemplateParseError(String templateName)
  {
    super(templateName, "Error parsing template: "+templateName);
  }

  public TemplateParseError(String templateName, Throwable cause)
  {
    super(templateName, "Error parsing template: "+templateName, cause);
  }
}
