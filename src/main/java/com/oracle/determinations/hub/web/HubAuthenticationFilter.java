/*
 * Decides for each request whether it needs an authenticated user, finds that user's token, and
 * then passes the request on, sends it to login, or forces a password change. The outer filter
 * holds no state and hands every request to a per-tenant instance. That instance keeps the
 * identity-management mode, the IDCS connection and the app version, and listeners registered with
 * the runtime monitor update them. A request first goes through the opa-versions block and the
 * open-path check. After that, a token is looked up from WebUtil, then from the external
 * app-server identity, then from the Authorization header.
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
import com.oracle.determinations.web.platform.util.OPASessionUtil;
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

public final class HubAuthenticationFilter implements Filter {
  private static final Logger log = LogManager.getLogger(HubAuthenticationFilter.class);
  private static final String LOGOUT_URL = "/logout";
  private static final String ALIVE_URL = "/alive";
  private static final String LANG_SELECT_URL = "/language_select";
  private static final String OPA_VERSIONS_PATH = "/opa-versions";
  private static final String ALLOWED_OPA_VERSIONS_PATH = "/opa-versions/12.2.17.350/opa/resources/";
  private static final String VERSIONNED_PUBLIC_URL = ALLOWED_OPA_VERSIONS_PATH + "public";
  private static final String UNVERSIONNED_PUBLIC_URL = "/public";

  /** {@inheritDoc} */
  @Override
  public void init(FilterConfig filterConfig) throws ServletException {}

  /** {@inheritDoc} */
  @Override
  public void destroy() {
    // Only tenant instances that already exist are destroyed, so shutdown creates none just to
    // tear it down.
    for (HubAuthenticationFilterTenant tenant : TenantSingletons.getExistingSingletons(HubAuthenticationFilterTenant.class)) {
      tenant.destroy();
    }
  }

  /** {@inheritDoc} */
  @Override
  public void doFilter(ServletRequest req, ServletResponse resp, FilterChain filterChain)
      throws IOException, ServletException {
    try {
      TenantSingletons.getTenantSingleton(HubAuthenticationFilterTenant.class).doFilter(req, resp, filterChain);
    } catch (Exception e) {
      log.error("Internal server error", e);
      ((HttpServletResponse) resp).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  public static class HubAuthenticationFilterTenant {
    /**
     * Both fields are volatile because the monitor's listener writes them while request threads
     * read them.
     */
    private volatile IdentityManagement               identityManagement;
    private volatile IDCSConnection                   idcsConnection;
    private HubRuntimeMonitor                         monitor;
    private HubRuntimeIdentityManagerChangeListener   listener;
    private HubRuntimePropertiesChangeListener        propsListener;
    /**
     * It stays null until an "opa_app_version" property is seen, and while it is null the version
     * check in doFilter is skipped.
     */
    private String                                    opaAppVersion = null;

    public HubAuthenticationFilterTenant(Tenant tenant) {

      log.debug("Initialising Authentication filter");

      // Failures are only logged, so fields can stay null; with identityManagement null, no
      // external branch matches and the filter acts as in internal mode.
      try {
        monitor       = HubRuntimeMonitor.getInstance();

        propsListener = new HubRuntimePropertiesChangeListener() {
          public void notify(HubRuntimePropertiesChangeEvent event) {
            setHubConfigProperties(event.getPropertyMap());
          }
        };

        // Registering returns the current properties, and applying them at once means the version
        // is known before any change event arrives.
        Map<String, Property> propertyMap = monitor.addHubConfigPropsListener(propsListener);
        setHubConfigProperties(propertyMap);

        listener = new OPAHubIdmChangeListener();
        // Registering returns the current mode, which decides whether an IDCS connection is needed
        // straight away.
        identityManagement = monitor.addIdentityManagementChangeListener(listener);
        if (identityManagement == IdentityManagement.EXTERNAL_IDCS) {
          idcsConnection = ServiceLocator.getInstance().getIdentityManagementService().getIDCSConnection();
        }
      } catch (Exception e) {
        log.error("Error checking if Intelligent Advisor has externally managed identities", e);
      }

    }

    public void destroy() {

      log.debug("Destroying authentication filter");

      monitor.removeIdentityManagementChangeListener(listener);
      monitor = null;

    }

    private final class OPAHubIdmChangeListener implements HubRuntimeIdentityManagerChangeListener {

      @Override
      public void notify(HubRuntimeIdentityManagerChangeEvent event) {
        // The connection is looked up before the mode is switched. If the lookup fails, the previous
        // idcsConnection stays in place.
        if (event.identityManagement == IdentityManagement.EXTERNAL_IDCS) {
          try {
          HubAuthenticationFilterTenant.this.idcsConnection = ServiceLocator.getInstance().getIdentityManagementService().getIDCSConnection();
          } catch (HubRuntimeException e) {
            log.error("Error upading IDCS Connection", e);
          }
        }
        // Both fields are volatile and the mode is written last, so a request thread that sees
        // EXTERNAL_IDCS also sees the connection written before it.
        HubAuthenticationFilterTenant.this.identityManagement = event.identityManagement;
      }
    }

    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain filterChain)
    throws IOException, ServletException {

      log.debug("Authentication filter invoked");
      HttpServletRequest request = (HttpServletRequest) req;
      HttpServletResponse response = (HttpServletResponse) resp;
      String servletPath = request.getServletPath();
      String pathInfo = request.getPathInfo();

      // request.getPathInfo() is sometimes null, avoid using it
      if (isExclusedOpaVersionsDirs(servletPath)) {
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }

      if (log.isDebugEnabled()) {
        log.debug("ContextPath: " + request.getContextPath());
        log.debug("LocalAddr: " + request.getLocalAddr());
        log.debug("PathInfo: " + request.getPathInfo());
        log.debug("RequestURI: " + request.getRequestURI());
        log.debug("RequestURL: " + request.getRequestURL());
        log.debug("ServletPath: " + request.getServletPath());
      }

      // Open paths skip token lookup completely, so they also skip the version logout and the
      // integration-user block.
      boolean authRequired = isAuthRequired(request, response, servletPath, pathInfo);
      if (!authRequired) {
        filterChain.doFilter(request, response);
        return;
      }


      AuthenticationToken auth = null;
      try {
        auth = WebUtil.getAuthenticationToken(request);

        // Only the "/authenticate" servlet path in app-server mode builds a token from the
        // container's identity, and an unknown external user gets 403 instead of being sent to
        // login.
        if (auth == null && identityManagement == IdentityManagement.EXTERNAL_APP_SERVER) {
          if ("/authenticate".equals(servletPath)) {
            auth = WeblogicWebUtil.createTokenFromExternalIdentity(request, response);
            if (auth != null && auth.isUnknownExternalAuth()) {
              response.sendError(HttpServletResponse.SC_FORBIDDEN);
              return;
            }
          }
        }

        // The bearer-header fallback applies in every identity mode.
        if (auth == null) {
          auth = checkSecurityTokenAsAuth(request, response);
        }

        // Going by the log text, when opaAppVersion is higher than 12.2.17 (for example
        // "12.2.18"), the session is invalidated and auth is cleared, so the request then takes
        // the unauthenticated path to login.
        if (auth != null && opaAppVersion != null && VersionUtils.isHigherVersion(opaAppVersion, "12.2.17")) {
          log.warn("Hub Version 12.2.17.350 is earlier than the opaAppVersion " + opaAppVersion + ". Logging out Hub User.");
          OPASessionUtil.invalidateSession(request);
          auth = null;
        }

      } catch (HubRuntimeException e) {
        // This ServletException is not caught inside the tenant, so the outer filter logs it and
        // returns a 500.
        throw new ServletException("Error getting External Authentication", e);
      }

      boolean continueFilter = true;

      if (auth == null) {
        continueFilter = restrictToLogin(request, response, servletPath, pathInfo);
      } else {

        // A valid token is not enough here: integration users are refused even on pages that would
        // otherwise be allowed.
        if (auth.isIntegrationUser()) {
          // No web access for the integration user
          response.sendError(HttpServletResponse.SC_FORBIDDEN);
          return;
        }

        // A forced password change is only enforced in internal mode, and external identity modes
        // ignore the flag.
        if (auth.isForceChangePassword() && identityManagement == IdentityManagement.INTERNAL) {
          continueFilter = restrictToChangePassword(request, response, servletPath, pathInfo);
        }
      }

      if (continueFilter) {
        filterChain.doFilter(request, response);
      }
    }

    private boolean isExclusedOpaVersionsDirs(String servletPath) {
      return servletPath != null && servletPath.startsWith(OPA_VERSIONS_PATH)
                                 && !servletPath.startsWith(ALLOWED_OPA_VERSIONS_PATH);
    }

    private boolean isAuthRequired(HttpServletRequest request, HttpServletResponse response,
        String servletPath, String pathInfo) throws IOException {

      // If people are trying to log in then it's guaranteed they need no authentication ;-)
      if (WebUtil.isLoginURI(pathInfo)) {
        return false;
      }

      // If pathInfo is null, the concatenation gives "/authenticatenull", so only the exact path
      // "/authenticate/idcs" is opened.
      if ("/authenticate/idcs".equals(servletPath + pathInfo)) {
        return false;
      }

      if (LANG_SELECT_URL.equals(pathInfo)) {
        return false;
      }

      // Prefix match: "/logout" and any longer path starting with it, such as "/logout/x", needs
      // no authentication; the same holds for the alive check below.
      if (pathInfo != null && pathInfo.startsWith(LOGOUT_URL)) {
        return false;
      }

      // Alive pings should be allowed through
      if (pathInfo != null && pathInfo.startsWith(ALIVE_URL)) {
        return false;
      }

      // public paths (or paths starting with them) are free to all
      if (servletPath != null && (servletPath.startsWith(UNVERSIONNED_PUBLIC_URL)
                                  || servletPath.startsWith(VERSIONNED_PUBLIC_URL))) {
        return false;
      }

      // error page should be open
      if (servletPath != null && servletPath.startsWith("/error.html")) {
        return false;
      }

      return true;
    }

    private boolean restrictToChangePassword(HttpServletRequest request,
        HttpServletResponse response, String servletPath, String pathInfo)
            throws IOException, ServletException {

      // The message is set on every restricted request, including requests for the change-password
      // page itself.
      WebUtil.setSessionPageMessage(request,
          new WebMessage(new LocalizableMessage("You must change your password."), WebMessage.MESSAGE));
      // The change-password page and its script are let through so the page can render; every
      // other path is forwarded to that page.
      if ("/changepassword".equals(pathInfo) || "/oraclejet.js".equals(pathInfo)) {
        return true;
      }

      String changePwdUri = WebUtil.getWebAppURL(request, "/changepassword", true);
      // A forward keeps the client's URL, and returning false stops doFilter from also running the
      // chain.
      request.getRequestDispatcher(changePwdUri).forward(request, response);
      return false;
    }

    private boolean restrictToLogin(HttpServletRequest request, HttpServletResponse response,
        String servletPath, String pathInfo) throws IOException, ServletException {

      // In IDCS mode every unauthenticated request goes to OAuth, including login URIs, because
      // this check comes before the isLoginURI test below.
      if (identityManagement == IdentityManagement.EXTERNAL_IDCS) {
        if (servletPath.equals("/authenticate") && "/mobile".equals(pathInfo)) {
          OAuthUtil.redirectToOAuthMobileFix(idcsConnection, request, response);
        } else {
          OAuthUtil.redirectToOAuth(idcsConnection, request, response);
        }
        return false;
      }
      if (identityManagement == IdentityManagement.EXTERNAL_APP_SERVER) {
        if ("/authenticate".equals(servletPath)) {
          // The request reached "/authenticate" with no container identity turned into a token, so
          // it gets 401 rather than a redirect.
          response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
          return false;
        }

        String externalLogin = WebUtil.getExternalLoginURI(request, true);
        response.sendRedirect(externalLogin);
        return false;
      }

      /* On a login page so go ahead */
      if (WebUtil.isLoginURI(pathInfo)) {
        return true;
      }

      String loginUri = WebUtil.getLoginURI(request, true, true);
      request.getRequestDispatcher(loginUri).forward(request, response);
      return false;
    }

    private AuthenticationToken checkSecurityTokenAsAuth(HttpServletRequest request,
        HttpServletResponse response) throws HubRuntimeException {

      String token = null;

      String authString = request.getHeader("Authorization");
      if (authString == null) {
        return null;
      }

      StringTokenizer authTokenizer = new StringTokenizer(authString, " ");

      // Examples: "abc" gives token abc, "Bearer abc" gives abc, "Basic abc" gives null, and a
      // header with three parts gives null; the check for "Bearer" is case-sensitive.
      if (authTokenizer.countTokens() == 1) {
        token = authTokenizer.nextToken();
      } else if (authTokenizer.countTokens() == 2) {
        String authHeader = authTokenizer.nextToken();
        if (authHeader.equals("Bearer")) {
          token = authTokenizer.nextToken();
        }
      }

      if (token == null) {
        return null;
      }

      try {
        // A verified user's token is stored through WebUtil.setAuthenticationToken before it is
        // returned to doFilter.
        AuthenticationEntity authenticatedUser = ServiceLocator.getInstance()
            .getSecurityTokenService().verifyClientToken(token, false);

        if (authenticatedUser != null) {
          AuthenticationToken auth = AuthenticationToken.makeTokenForUser(authenticatedUser);
          WebUtil.setAuthenticationToken(request, response, auth);
          return auth;
        } else {
          log.info("Authorization header is not a token");
          return null;
        }
      } catch (LoginTokenExpiredException e) {
        return null;
      }

    }

    private void setHubConfigProperties(Map<String, Property> propertyMap) {
      
      // A map without this key leaves the earlier version unchanged rather than clearing it.
      Property p = propertyMap.get("opa_app_version");
      if (p != null) {
        opaAppVersion = p.getStringValue();
      }
      
    }
  }
}
