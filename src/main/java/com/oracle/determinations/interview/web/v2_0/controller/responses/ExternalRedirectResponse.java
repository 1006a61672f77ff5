package com.oracle.determinations.interview.web.v2_0.controller.responses;

/**
 * Redirects the browser to a full URL outside this web application.
 */
public class ExternalRedirectResponse extends RedirectResponse
{
    public ExternalRedirectResponse(String targetURL)
    {
        super(targetURL);
    }

    public String getTargetURL()
    {
        return getRedirectURI();
    }
}
