package com.oracle.determinations.util.templating;

/**
 * One step of a parsed template: a {@link TemplateText} or a {@link TemplateDirective}.
 */
interface TemplateOperation
{
}
