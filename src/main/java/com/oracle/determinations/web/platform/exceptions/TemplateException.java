package com.oracle.determinations.web.platform.exceptions;

/**
 * A failure with a named template; the name is kept for the error's message.
 */
public class TemplateException
  extends WebDeterminationsException
{
  private final String templateName;

  public TemplateException(String templateName, String msg)
  {
    super(msg);
    this.templateName = templateName;
  }

  public TemplateException(String templateName, String msg, Throwable cause)
  {
    super(msg, cause);
    this.templateName = templateName;
  }

  public String getTemplateName()
  {
    return this.templateName;
  }
}
