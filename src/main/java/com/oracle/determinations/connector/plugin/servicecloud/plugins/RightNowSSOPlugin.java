/*
 * Authenticates interview requests by reading a user identity that is already stored in the HTTP
 * session under the attribute opa.owd.AuthID; the plugin never sets that attribute itself. All
 * three checks go through getUserName, so a request counts as authorised exactly when an existing
 * session holds a non-null value there. getInstance returns the same object, so one instance
 * serves every registration.
 */
package com.oracle.determinations.connector.plugin.servicecloud.plugins;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.web.platform.plugins.WebDeterminationsServletRegisterArgs;
import com.oracle.determinations.web.platform.plugins.security.AuthenticationPlugin;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletRequest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RightNowSSOPlugin implements AuthenticationPlugin {
    /**
     * Log4J Logger
     */
    private static final Logger log = LogManager.getLogger(RightNowSSOPlugin.class);

    public RightNowSSOPlugin() {
        log.info("creating RightNowSSOPlugin");
    }

    /**
     * Returns this plugin instance
     */
    @Override
    public RightNowSSOPlugin getInstance(WebDeterminationsServletRegisterArgs args) {
        log.info("getInstance for AuthenticationPlugin");
        return this;
    }

    @Override
    public String getAuthorisedIdentity(WebDeterminationsServletRequest webDetRequest) {
        return getUserName(webDetRequest);
    }

    @Override
    public boolean isRequestAuthorised(HttpServletRequest request) {
        // True only when an existing session carries the identity attribute.
        return getUserName(request) != null;
    }

    @Override
    public boolean isSessionAuthorised(SessionContext context, HttpServletRequest request) {
        String authId = getUserName(request);
        if(authId != null)
        {
            // Stores the identity on the interview session context before reporting success, so
            // the context carries the same user as the HTTP session.
            context.setAuthorizedUser(authId);
            return true;
        }
        return false;
    }

    private String getUserName(HttpServletRequest request)
    {
        // Passing false returns null instead of creating a session, so a request without a session
        // never gets a new empty one as a side effect.
        HttpSession session = request.getSession(false);
        if(session != null)
        {
            // The attribute is cast to String; a missing attribute yields null, which every caller
            // treats as not authorised.
            return (String) session.getAttribute("opa.owd.AuthID");
        }
        return null;
    }
}
