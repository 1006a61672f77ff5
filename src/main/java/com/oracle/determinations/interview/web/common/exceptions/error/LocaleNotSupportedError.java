package com.oracle.determinations.interview.web.common.exceptions.error;

/**
 * The rulebase does not support the requested locale (HTTP 404).
 */
public class LocaleNotSupportedError extends HTTPResponseError
{
    private static final long serialVersionUID = 1L;

    public LocaleNotSupportedError(String rulebase, String locale)
    {
        super("Rulebase \"" + rulebase + "\" does not support locale \"" + locale + "\"", 404);
    }
}
