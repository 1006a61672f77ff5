/*
 * Puts the rulebase, the locale and the reason into a single message; none of the three is kept as
 * a field.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

/**
 * A new interview session could not be started.
 */
public class StartSessionError extends WebInterviewError
{
    private static final long serialVersionUID = 1L;

    public StartSessionError(String rulebase, String locale, String msg)
    {
        super("Could not start a session of rulebase \"" + rulebase + "\" in locale \"" + locale + "\": " + msg);
    }
}
