package com.oracle.determinations.util.templating;

/**
 * A run of template text: literal pieces and references, in order. Each piece that starts with
 * "$" is a reference and is written as the value of the macro at the same position among the
 * macros; the others are written as they are.
 */
final class TemplateText implements TemplateOperation
{
	private final String[] subtexts;
	private final TemplateMacro[] macros;

	TemplateText(String[] subtexts, TemplateMacro[] macros)
	{
		this.subtexts = subtexts;
		this.macros = macros;
	}

	String[] getSubtexts()
	{
		return subtexts;
	}

	TemplateMacro[] getMacros()
	{
		return macros;
	}
}
