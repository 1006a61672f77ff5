/*
 * Action for the external-login URI that does no identity lookup. It applies any initial locale
 * from the request, then redirects to the "redirect" parameter when isLocalRedirect accepts it, or
 * else to the encoded default URL.
 */
package com.oracle.determinations.hub.web;

import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.action.Action;
import com.oracle.determinations.hub.web.action.DefaultAction;
import com.oracle.determinations.hub.web.action.DisplayOPMLoginAction;
import com.oracle.determinations.util.text.StringUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sets the initial locale and redirects to the requested page, or to the default page if none was given.
 */
public class DisplayHubExternalLogin extends Action
{
    private static final Logger log =
            LogManager.getLogger(DisplayOPMLoginAction.class);

    public static final String URI_MATCH = "external_login";

    @Override
    public void submit() throws ServletException, IOException
    {
        log.debug("DisplayHubExternalLogin called");

        HttpServletResponse response = getResponse();

        HttpServletRequest request = getRequest();

        // A missing or empty parameter falls through to the default redirect.
        String redirect = request.getParameter ("redirect");

        Locale locale = WebUtil.getInitialLocaleFromRequest(request);

        if ( locale != null ) {
            WebUtil.setLocale(request, response, locale);
        }

        if (StringUtils.isEmpty(redirect) || !isLocalRedirect(request, redirect)) {
            // Only the default URL is encoded; an accepted caller-supplied target is passed to
            // sendRedirect unchanged.
            redirect = response.encodeRedirectURL(
                    DefaultAction.getDefaultRedirectURL(request));
        }

        response.sendRedirect(redirect);
    }

    /**
     * Accepts a target with no scheme and no authority, or an http or https target whose host
     * equals the server name, compared without case. Example: "/x" returns true, "//other/x"
     * returns false because its scheme is null, and a URISyntaxException returns false.
     */
    private static boolean isLocalRedirect(HttpServletRequest request, String redirect)
    {
        try {
            final URI uri = new URI(redirect);
            if (uri.getRawAuthority() == null) {
                return uri.getScheme() == null;
            }
            final String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && request.getServerName() != null
                    && request.getServerName().equalsIgnoreCase(uri.getHost());
        } catch (URISyntaxException e) {
            return false;
        }
    }

}
