/*
 * Action for the external-login URI: when there is no token and the mode is EXTERNAL_APP_SERVER,
 * it first tries to build one from the container's external identity. It then applies any initial
 * locale from the request and redirects. The redirect target is the "redirect" parameter only when
 * isLocalRedirect accepts it, and otherwise the encoded default URL. Service failures are logged
 * and thrown again as ServletException.
 */
package com.oracle.determinations.hub.web;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.IdentityManagement;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.util.WeblogicWebUtil;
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
 * Picks up an externally authenticated identity, sets the initial locale and redirects
 * to the requested page, or to the default page if none was given.
 */
public class HubExternalLoginAction extends Action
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

        // A null or empty parameter, or one that fails isLocalRedirect, is replaced by the default
        // URL below.
        String redirect = request.getParameter ("redirect");

        try {

            IdentityManagement identityManagement =
                    ServiceLocator.getInstance().getIdentityManagementService().getIdentityManagement();

            AuthenticationToken auth =
                    WebUtil.getAuthenticationToken(request);

            if (auth == null) {
                if (
                        identityManagement == IdentityManagement.EXTERNAL_APP_SERVER) {
                    // Try and find identities from logon modules
                    auth = WeblogicWebUtil.createTokenFromExternalIdentity(
                            request, response);
                    // An unknown external identity ends with 403 and no redirect, so locale and
                    // redirect handling never run.
                    if (auth != null && auth.isUnknownExternalAuth()) {
                        response.sendError(HttpServletResponse.SC_FORBIDDEN);
                        return;
                    }
                }
            }

            // The locale is only changed when the request supplies an initial locale.
            Locale locale = WebUtil.getInitialLocaleFromRequest(request);

            if ( locale != null ) {
                WebUtil.setLocale(request, response, locale);
            }

            if (StringUtils.isEmpty(redirect) || !isLocalRedirect(request, redirect)) {
                // Only the default URL goes through encodeRedirectURL; an accepted caller-supplied
                // target is sent as given.
                redirect = response.encodeRedirectURL(
                        DefaultAction.getDefaultRedirectURL(request));
            }

            response.sendRedirect(redirect);
        } catch (HubRuntimeException ex ) {
            log.error("Error checking external authentication credentials", ex);
            throw new ServletException("Error checking external authentication credentials", ex);
        }
    }

    /**
     * A relative reference with no scheme and no authority, such as "/page", is local. An
     * authority is accepted only with an http or https scheme and a host equal to the server name,
     * compared without case; the port is not compared. A scheme-relative "//host/x" has a null
     * scheme and is refused, an opaque URI such as "mailto:a" has no authority but a scheme and is
     * refused, and unparseable text is refused.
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
