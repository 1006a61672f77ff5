package com.oracle.determinations.interview.web.v2_0.controller.responses;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.util.URI;

/**
 * Redirects the browser to a path of this web application.
 */
public class RedirectResponse extends Response
{
    private final String redirectURI;

    /**
     * A web interview URI (a path relative to the web application, as the request filter parses
     * it, with its query) under the session's context path.
     */
    public RedirectResponse(SessionContext context, URI uri)
    {
        super(302);
        this.redirectURI = context.getContextPath() + uri.toString();
    }

    protected RedirectResponse(String targetURL)
    {
        super(302);
        this.redirectURI = targetURL;
    }

    public String getRedirectURI()
    {
        return redirectURI;
    }

    @Override
    public String getMimeType()
    {
        return null;
    }
}
