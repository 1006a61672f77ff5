/*
 * Decides for each request whether it may go on down the chain, and sends unauthenticated or
 * restricted users elsewhere. The outer filter only looks up the current tenant's
 * HubAuthenticationFilterTenant and hands the request to it, so identity mode and config are held
 * per tenant. The tenant object first refuses blocked version directories and lets exempt paths
 * through. For the rest it looks for a token in the session, then from the app-server identity on
 * /authenticate, then from the Authorization header. With no token the request goes to a login
 * route for the current identity mode; integration users get 403, and users forced to change
 * password are held to the change-password pages. Listeners registered in the constructor keep the
 * identity mode, IDCS connection and app version up to date.
 */
package com.oracle.determinations.hub.web;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.LoginTokenExpiredException;
import com.oracle.determinations.hub.idcs.IDCSConnection;
import com.oracle.determinations.hub.idcs.OAuthUtil;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.IdentityManagement;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeMonitor;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeIdentityManagerChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeIdentityManagerChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertiesChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertiesChangeListener;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.OPASessionUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.util.WeblogicWebUtil;
import com.oracle.determinations.hub.web.action.WebMessage;
import com.oracle.determinations.util.VersionUtils;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.multitenant.Tenant;
import com.oracle.determinations.util.multitenant.TenantSingletons;

import java.io.IOException;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class HubAuthenticationFilter implements Filter
{
    private static final Logger log =
            LogManager.getLogger(HubAuthenticationFilter.class);

    private static final String LOGOUT_URL = "/logout";
    private static final String ALIVE_URL = "/alive";
    private static final String LANG_SELECT_URL = "/language_select";

    private static final String OPA_VERSIONS_PATH = "/opa-versions";

    /**
     * Only resources below this exact prefix may be served from the versions directory;
     * isExclusedOpaVersionsDirs answers 403 for any other servlet path starting with
     * OPA_VERSIONS_PATH.
     */
    private static final String ALLOWED_OPA_VERSIONS_PATH = "/opa-versions/12.2.14.202/opa/resources/";

    /**
     * Public resources are exempt from authentication whether they are reached through the
     * versioned resource prefix or the plain "/public" prefix.
     */
    private static final String VERSIONNED_PUBLIC_URL = ALLOWED_OPA_VERSIONS_PATH + "public";
    private static final String UNVERSIONNED_PUBLIC_URL = "/public";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
        // NO-OP
    }

    /**
     * Tears down each per-tenant instance that TenantSingletons returns here, which removes their
     * identity-management listeners from the monitor.
     */
    @Override
    public void destroy()
    {
        for (HubAuthenticationFilterTenant tenant : TenantSingletons.getExistingSingletons(HubAuthenticationFilterTenant.class)) {
            tenant.destroy();
        }
    }

    @Override
    public void doFilter(
            final ServletRequest req, final ServletResponse resp,
            final FilterChain filterChain) throws IOException, ServletException
    {
        // The request is handled by the instance for the current tenant, so each tenant keeps its
        // own identity mode, connection and version setting.
        final HubAuthenticationFilterTenant tenant =
                (HubAuthenticationFilterTenant) TenantSingletons.getTenantSingleton(HubAuthenticationFilterTenant.class);

        tenant.doFilter(req, resp, filterChain);
    }

    public static class HubAuthenticationFilterTenant
    {
        /**
         * Volatile so that request threads see the values the identity listener writes without
         * further locking.
         */
        private volatile IdentityManagement identityManagement;
        private volatile IDCSConnection idcsConnection;
        private HubRuntimeMonitor monitor;
        private HubRuntimeIdentityManagerChangeListener listener;
        private HubRuntimePropertiesChangeListener propsListener;

        /**
         * Stays null until the opa_app_version property arrives; while it is null the version
         * check in doFilter is skipped.
         */
        private String opaAppVersion = null;

        /**
         * The properties listener is registered before the identity listener, and each
         * registration returns the current state, which is applied at once. If anything throws,
         * the fields keep whatever was set before the failure. When identityManagement is still
         * null, no mode comparison matches, so restrictToLogin takes its last branch and forwards
         * to the internal login page.
         */
        public HubAuthenticationFilterTenant(Tenant tenant)
        {
            log.debug("Initialising Authentication filter");
            try {
                monitor = HubRuntimeMonitor.getInstance();

                // Check if we have OPA Identity Managed or Externally
                // Managed
                propsListener = new HubRuntimePropertiesChangeListener(){
                    @Override
                    public void notify(HubRuntimePropertiesChangeEvent event) {
                        HubAuthenticationFilterTenant.this.setHubConfigProperties(event.getPropertyMap());
                    }};

                // The returned map is applied straight away so opaAppVersion is set before the
                // first request rather than only after the first change event.
                final Map<String,Property> propertyMap = monitor.addHubConfigPropsListener(propsListener);

                setHubConfigProperties(propertyMap);

                listener = new OPAHubIdmChangeListener();
                identityManagement =
                        monitor.addIdentityManagementChangeListener(listener);
                if ( identityManagement == IdentityManagement.EXTERNAL_IDCS) {
                    idcsConnection = ServiceLocator.getInstance().getIdentityManagementService().getIDCSConnection();
                }
            } catch (Exception e) {
                // Assume if we cannot find out, we don't have external identity
                // management
                log.error("Error checking if OPA has externally managed identities",
                                e);
            }

        }

        /**
         * Only the identity-management listener is removed; monitor is set to null afterwards, so
         * this must not run twice.
         */
        public void destroy()
        {
            log.debug("Destroying authentication filter");
            monitor.removeIdentityManagementChangeListener(listener);
            monitor = null;
        }

        public void doFilter(
                final ServletRequest req, final ServletResponse resp,
                final FilterChain filterChain) throws IOException, ServletException
        {
            log.debug("Authentication filter invoked");

            HttpServletRequest request = (HttpServletRequest) req;
            HttpServletResponse response = (HttpServletResponse) resp;

            final String servletPath = request.getServletPath();
            final String pathInfo = request.getPathInfo();

            // Runs before the exemption and token checks, so blocked version paths stay forbidden
            // for every caller, signed in or not.
            if ( isExclusedOpaVersionsDirs(servletPath) ) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            // Guarded so these string concatenations are only built when debug logging is on.
            if (log.isDebugEnabled()) {
                log.debug("ContextPath: " + request.getContextPath());
                log.debug("LocalAddr: " + request.getLocalAddr());
                log.debug("PathInfo: " + request.getPathInfo());
                log.debug("RequestURI: " + request.getRequestURI());
                log.debug("RequestURL: " + request.getRequestURL());
                log.debug("ServletPath: " + request.getServletPath());
            }

            final boolean authRequired =
                    isAuthRequired(request, response, servletPath, pathInfo);

            // Exempt paths skip every token lookup and go straight down the chain.
            if (!authRequired) {
                filterChain.doFilter(req, resp);
                return;
            }

            AuthenticationToken auth = null;

            try {

                auth = WebUtil.getAuthenticationToken(request);

                if (auth == null) {
                    // An identity from the application server's login modules is only taken on
                    // /authenticate in EXTERNAL_APP_SERVER mode; a token marked as an unknown
                    // external identity ends the request with 403 instead of a login redirect.
                    if (identityManagement == IdentityManagement.EXTERNAL_APP_SERVER && "/authenticate".equals(servletPath)) {
                        // Try and find identities from login modules
                        auth = WeblogicWebUtil.createTokenFromExternalIdentity(
                                request, response);
                        if (auth != null && auth.isUnknownExternalAuth()) {
                            response.sendError(HttpServletResponse.SC_FORBIDDEN);
                            return;
                        }
                    }
                }
                // Last source is a bearer token in the Authorization header; a verified token is
                // also stored on the request and response by checkSecurityTokenAsAuth.
                if (auth == null) {
                    auth = checkSecurityTokenAsAuth(request, response);
                }

                // When VersionUtils.isHigherVersion reports true for the configured app version
                // against "12.2.14", the session is invalidated and auth is cleared, so the
                // request goes down the unauthenticated path below.
                if (auth != null && opaAppVersion != null  && VersionUtils.isHigherVersion(opaAppVersion, "12.2.14")) {
                    log.warn("Hub Version 12.2.14.202 is earlier than the opaAppVersion " + opaAppVersion + ". Logging out Hub User.");
                    OPASessionUtil.invalidateSession(request);
                    auth = null;
                }

            } catch (HubRuntimeException e) {
                throw new ServletException("Error getting External Authentication", e);
            }

            // Each restrict helper returns false once it has forwarded, redirected or sent an
            // error; the chain must not then run on a response that has already been handled.
            boolean continueFilter = true;

            if (auth == null) {
                continueFilter = restrictToLogin(request, response, servletPath, pathInfo);
            } else {
                // Integration users are refused on every non-exempt path, whatever the identity
                // mode.
                if (auth.isIntegrationUser()) {
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return;
                } else if (
                    auth.isForceChangePassword() &&
                    identityManagement == IdentityManagement.INTERNAL) {
                        // A forced password change is only enforced in INTERNAL mode; in the
                        // external modes the flag is ignored here.
                        continueFilter =
                            restrictToChangePassword(request, response,
                                           servletPath, pathInfo);
                }
            }

            if (continueFilter) {
                filterChain.doFilter(request, response);
            }
            return;
        }

        /**
         * Example: "/opa-versions" or "/opa-versions/x/" starts with the versions prefix but not
         * the allowed one, so it returns true; a null servlet path returns false.
         */
        private boolean isExclusedOpaVersionsDirs(String servletPath)
        {
            return servletPath != null && servletPath.startsWith(OPA_VERSIONS_PATH) && !servletPath.startsWith(ALLOWED_OPA_VERSIONS_PATH);
        }

        /**
         * Any one matching rule makes the request exempt, so the order of the checks does not
         * change the result.
         */
        private boolean isAuthRequired(
                final HttpServletRequest request, final HttpServletResponse response,
                final String servletPath, final String pathInfo) throws IOException
        {
            if (WebUtil.isLoginURI(pathInfo)) {
                return false;
            }

            // Matches when servlet path and path info together read "/authenticate/idcs", for
            // example "/authenticate" plus "/idcs"; a null pathInfo is joined as the text "null"
            // and never matches.
            if ("/authenticate/idcs".equals(servletPath+pathInfo)) {
                return false;
            }

            if (LANG_SELECT_URL.equals(pathInfo))
            {
                return false;
            }

            // Prefix match, so any path info starting with "/logout", subpaths included, is
            // exempt.
            if (pathInfo != null &&
                    pathInfo.startsWith(LOGOUT_URL)) {
                return false;
            }

            if (pathInfo != null &&
                    pathInfo.startsWith(ALIVE_URL)) {
                return false;
            }

            // Prefix match on the servlet path: anything starting with "/public" or with the
            // versioned public prefix is served without authentication.
            if (servletPath != null &&
                    (servletPath.startsWith(UNVERSIONNED_PUBLIC_URL) || servletPath.startsWith(VERSIONNED_PUBLIC_URL))) {
                return false;
            }

            // Make sure our own error page is not redirected again
            if (servletPath != null && servletPath.startsWith("/error.html")) {
                return false;
            }

            return true;
        }

        /**
         * The page message is set on every call, including when the user is already on a password
         * page. The two password-change paths return true so the chain serves them; any other path
         * is forwarded to the change-password URL and returns false.
         */
        private boolean restrictToChangePassword(
                final HttpServletRequest request,
                final HttpServletResponse response, String servletPath, String pathInfo)
                        throws IOException, ServletException
        {
            WebUtil.setSessionPageMessage(request,
                    new WebMessage(new LocalizableMessage(
                            "You must change your password."), 0));

            if ("/changepassword".equals(pathInfo) ||
                    "/users/passwordchange".equals(pathInfo)) {
                return true;
            }

            final String changePwdUri =
                    WebUtil.getWebAppURL(request,
                                         "/changepassword",
                                         true);
            request.getRequestDispatcher(changePwdUri).forward(request, response);
            return false;
        }

        /**
         * The login route depends on the identity mode. EXTERNAL_IDCS sends an OAuth redirect,
         * with a mobile variant for /authenticate/mobile. EXTERNAL_APP_SERVER answers 401 on
         * /authenticate and otherwise redirects to the external login URI. Any other mode, null
         * included, forwards to the internal login page unless the path is already a login URI.
         */
        private boolean restrictToLogin(
                final HttpServletRequest request,
                final HttpServletResponse response,
                String servletPath, String pathInfo)
                        throws IOException, ServletException
        {
            if (identityManagement == IdentityManagement.EXTERNAL_IDCS) {
                 if (servletPath.equals("/authenticate") && "/mobile".equals(pathInfo)) {
                    OAuthUtil.redirectToOAuthMobileFix(idcsConnection, request, response);
                } else {
                    OAuthUtil.redirectToOAuth(idcsConnection, request, response);
                }
                return false;
            } else if (
                    identityManagement == IdentityManagement.EXTERNAL_APP_SERVER) {
                if ("/authenticate".equals(servletPath)) {
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return false;
                } else {
                    final String externalLogin =
                            WebUtil.getExternalLoginURI(request, true);

                    response.sendRedirect(externalLogin);
                    return false;
                }
            } else {
                if (WebUtil.isLoginURI(pathInfo)) {
                    return true;
                }

                final String loginUri =
                        WebUtil.getLoginURI(request, true, true);
                request.getRequestDispatcher(loginUri).forward(request,
                                                               response);
                return false;
            }
        }

        /**
         * Examples: "Bearer abc" has two tokens and yields "abc"; a bare "abc" yields "abc";
         * "Basic xyz" or a header with three or more parts yields null. The "Bearer" match is
         * case-sensitive. A verified token is stored through WebUtil.setAuthenticationToken so
         * later requests can find it without the header.
         */
        private AuthenticationToken checkSecurityTokenAsAuth(HttpServletRequest request, HttpServletResponse response) throws HubRuntimeException
        {
            String token = null;

            final String authString = request.getHeader("Authorization");
            if (authString == null) {
                return null;
            }

            final StringTokenizer authTokenizer =
                    new StringTokenizer(authString, " ");

            if (authTokenizer.countTokens() == 1) {
                token = authTokenizer.nextToken();
            } else if (authTokenizer.countTokens() == 2) {
                final String authHeader = authTokenizer.nextToken();
                if (authHeader.equals("Bearer")) {
                    token = authTokenizer.nextToken();
                }
            }

            if (token == null) {
                return null;
            }

            try {
                AuthenticationEntity authenticatedUser =
                    ServiceLocator.getInstance().getSecurityTokenService().verifyClientToken(token, false);

                if (authenticatedUser != null) {


                    AuthenticationToken auth = AuthenticationToken.makeTokenForUser(authenticatedUser);

                    WebUtil.setAuthenticationToken(request, response, auth);
                    return auth;
                }
                else {
                    log.info("Authorization header is not a token");
                    return null;
                }
            } catch (LoginTokenExpiredException e) {
                return null;
            }
        }

        /**
         * A map without opa_app_version leaves the earlier value in place, so removing the
         * property does not clear a version that was already set.
         */
        private void setHubConfigProperties(Map<String,Property> propertyMap )
        {
            Property p = propertyMap.get("opa_app_version");

            if ( p != null ) {
                opaAppVersion = p.getStringValue();
            }
        }

        /**
         * Called by the monitor on each identity-mode change; doFilter and restrictToLogin read
         * the new mode and connection on the next request.
         */
        private final class OPAHubIdmChangeListener
            implements HubRuntimeIdentityManagerChangeListener
        {
            @Override
            public void notify(HubRuntimeIdentityManagerChangeEvent event)
            {
                // The connection is fetched before the mode is switched. If fetching fails, the
                // previous connection stays in use.
                if ( event.identityManagement == IdentityManagement.EXTERNAL_IDCS) {
                    try {
                        idcsConnection = ServiceLocator.getInstance().getIdentityManagementService().getIDCSConnection();
                    } catch (HubRuntimeException e) {
                        log.error("Error upading IDCS Connection", e);
                    }
                }
                identityManagement = event.identityManagement;
            }
        }
    }
}
