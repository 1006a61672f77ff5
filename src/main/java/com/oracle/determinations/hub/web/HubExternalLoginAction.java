/*
 * Sends the browser to the request's "redirect" parameter after an external login, or to the
 * default redirect URL when that parameter is empty or fails the same-server check in
 * isLocalRedirect. submit reads the request and response from Action, validates the target, then
 * issues the redirect.
 */
package com.oracle.determinations.hub.web;

import com.oracle.determinations.hub.web.action.Action;
import com.oracle.determinations.hub.web.action.DefaultAction;
import com.oracle.determinations.hub.web.action.DisplayOPMLoginAction;
import com.oracle.determinations.util.text.StringUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HubExternalLoginAction extends Action {
    private static final Logger log = LogManager.getLogger(DisplayOPMLoginAction.class);
    
    public static final String URI_MATCH = "external_login";
    
    @Override
    public void submit() throws ServletException, IOException {
        log.debug("DisplayHubExternalLogin called");
        HttpServletResponse response = getResponse();
        HttpServletRequest request = getRequest();
        String redirect = request.getParameter("redirect");
        if(StringUtils.isEmpty(redirect) || !isLocalRedirect(request, redirect)){
            // Only the fallback URL goes through encodeRedirectURL; an accepted caller-supplied
            // value is sent exactly as given.
            redirect = response.encodeRedirectURL(DefaultAction.getDefaultRedirectURL(request));
        }
        response.sendRedirect(redirect);
    }

    private static boolean isLocalRedirect(HttpServletRequest request, String redirect) {
        try {
            URI uri = new URI(redirect);
            // This branch covers full URIs and scheme-relative ones such as "//other.host/x". They
            // pass only with an http, https or missing scheme and a host equal, ignoring case, to
            // request.getServerName(). So "//other.host/x" is rejected unless the server name is
            // other.host.
            if (uri.isAbsolute() || uri.getRawAuthority() != null) {
                String scheme = uri.getScheme();
                return (scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                        && uri.getHost() != null
                        && uri.getHost().equalsIgnoreCase(request.getServerName());
            }
            // Plain relative paths are accepted unless they contain a backslash.
            return redirect.indexOf('\\') < 0;
        } catch (URISyntaxException e) {
            // A value that does not parse as a URI is refused, so submit falls back to the default
            // URL.
            return false;
        }
    }
}
