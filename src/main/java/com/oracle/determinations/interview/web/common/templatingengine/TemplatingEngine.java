package com.oracle.determinations.interview.web.common.templatingengine;

import com.oracle.determinations.util.OPAExtendedProperties;

import java.util.Map;

/**
 * The templating language of the web interview's pages, resources and messages.
 */
public interface TemplatingEngine
{
    /**
     * Evaluates template text against properties. A property is visible under its own name and,
     * where that is no valid reference, with '-' and '.' turned into '_'; all are under $props.
     */
    String evaluate(OPAExtendedProperties properties, String template);

    /**
     * Evaluates template text against named objects.
     */
    String evaluateWith(Map<String, Object> context, String template);

    /**
     * Evaluates the application's template of the given name against properties.
     */
    String mergeTemplate(String templateName, OPAExtendedProperties properties);
}
