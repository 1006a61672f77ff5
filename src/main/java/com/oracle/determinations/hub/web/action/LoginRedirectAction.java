package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.web.util.WebUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * Action that redirects the user to the requested internal URL, or to the web application root.
 */
public class LoginRedirectAction extends Action
{
    /**
     * The URI to match
     */
    public static final String URI_MATCH = "login_redir";
    
    /** {@inheritDoc} */
    @Override
    public void submit()
        throws ServletException, IOException
    {

        // Redirect target requested by the caller; only internal URLs are accepted
        String redirect = getRequest().getParameter("redirect");
        // A null, empty or whitespace-only value falls back to the web application root.
        if (redirect == null || redirect.trim().length() < 1)
        {
            redirect = com.oracle.determinations.hub.util.WebUtil.getWebAppURL(getRequest(), "");
        }
        else 
        {
            // Any other value must pass the internal-URL check, or the response is 400 with no
            // redirect. The value is checked and used untrimmed.
            if (!WebUtil.checkOPAInternalUrl(redirect)) {
                getResponse().sendError( HttpServletResponse.SC_BAD_REQUEST );
                return;
            }
        }
        
        getResponse().sendRedirect(redirect);
    }
}
/* <!-- 
 * End Of File
 * --> */
