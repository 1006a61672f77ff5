package com.oracle.determinations.web.platform.templatingengine;

import com.oracle.determinations.web.platform.datamodel.template.AbstractTemplate;
import com.oracle.determinations.web.platform.datamodel.template.VelocityTemplateContext;

/**
 * An abstract interface for the templating language used in the formatting of pages.
 */
public interface TemplatingEngine
{

   /**
    * Looks up a template by name. Callers cast the result to ScreenTemplate or StyleTemplate.
    */
   AbstractTemplate getTemplate(String templateName);

   /**
    * Merge the provided context with the template.
    * 
    * @param template
    * @param ctx
    * @return the merged string
    */
   String mergeTemplate(AbstractTemplate template, VelocityTemplateContext ctx);
   
   /**
    * Evaluates an expression string against the context and returns the rendered text.
    */
   String evaluate(VelocityTemplateContext context, String expression);

}
