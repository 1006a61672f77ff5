package com.oracle.determinations.interview.web.v2_0.controller.responses;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

/**
 * Redirects the browser to a path of this web application.
 */
public class RedirectResponse extends Response
{
    private final String redirectURI;

    /**
     * A URI that starts with '/' is taken as is; any other is taken relative to the session's
     * virtual context path.
     */
    public RedirectResponse(SessionContext context, String uri)
    {
        super(302);
        if (context == null || uri.startsWith("/") || uri.contains("://"))
            this.redirectURI = uri;
        else
            this.redirectURI = context.getVirtualContextPath() + "/" + uri;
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
