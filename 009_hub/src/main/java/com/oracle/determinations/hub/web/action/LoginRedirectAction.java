package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.util.WebUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends the user on after login. Authenticated users always go to the app root. Otherwise the
 * "redirect" parameter is used only if it passes the internal-URL check.
 */
public class LoginRedirectAction extends Action {
    public static final String URI_MATCH = "login_redir";

    @Override
    public void submit() throws ServletException, IOException {
        String redirect = getRequest().getParameter("redirect");
        if(WebUtil.getAuthenticationToken(getRequest()) != null) {
            //When user is authenticated we show main page, regardless of redirect URL
            redirect = WebUtil.getWebAppURL(getRequest(), "");
        } else if(redirect == null || redirect.trim().length() < 1) {
            //Bad(unauthenticated) request to this URI causes re-login with no redirection
            redirect = WebUtil.getWebAppURL(getRequest(), "");
        } else if(!com.oracle.determinations.web.util.WebUtil.checkOPAInternalUrl(redirect)) {
            //Redirects are only allowed to local server. This prevents phishing.
            getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        // Reached for authenticated users, a blank redirect, or an internal URL. A rejected URL
        // has already returned with 400.
        getResponse().sendRedirect(redirect);
    }
}
