/*
 * Event that carries a template context and a template path. Only the path has a setter, so a
 * handler can change which template is applied, while the context reference stays fixed after
 * construction.
 */
package com.oracle.determinations.interview.web.common.eventmodel.events;

import com.oracle.determinations.util.OPAExtendedProperties;

public final class OnApplyTemplatesEvent implements PlatformEvent
{
  private OPAExtendedProperties templateContext;
  private String                templatePath;
  
  public OnApplyTemplatesEvent( OPAExtendedProperties templateCtx, String templatePath )
  {
    this.templateContext = templateCtx;
    this.templatePath    = templatePath;
  }

  public OPAExtendedProperties getTemplateContext()
  {
    return this.templateContext;
  }


  public String getTemplatePath()
  {
    return this.templatePath;
  }


  /**
   * A handler replaces the template here, and the code that raised the event sees the new path
   * only by calling getTemplatePath after the handlers have run.
   */
  public void setTemplatePath( String templatePath )
  {
    this.templatePath = templatePath;
  }
}
