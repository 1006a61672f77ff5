package com.oracle.determinations.interview.web.v2_0.util;

/**
 * A web interview request URI as the interview events and custom screens see it.
 */
public class URI extends com.oracle.determinations.util.URI
{
    public URI(String uriPath)
    {
        super(uriPath);
    }

    public URI(String action, String rulebase, String locale, String[] additionalParams)
    {
        super(action, rulebase, locale, additionalParams);
    }
}
