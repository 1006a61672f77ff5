/*
 * Servlet filter that gates requests on an identity stored through AuthUtil. A request whose path
 * info starts with the authorize path reads the WebLogic security subject, stores its user name as
 * the identity, and redirects to a local URL taken from the redirect parameter. Other requests
 * without a stored identity are redirected to that authorize path carrying their own URL, and
 * requests with one pass down the chain.
 */
package com.oracle.determinations.hub.runtime;

import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.platform.servlet.AuthUtil;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletRequest;
import com.oracle.determinations.web.util.WebUtil;

import java.io.IOException;

import javax.security.auth.Subject;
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

import weblogic.security.Security;
import weblogic.security.SubjectUtils;

public class WDAuthenticationFilter implements Filter
{
  private static final Logger log = LogManager.getLogger(WDAuthenticationFilter.class);

  public static final String AUTHORIZE_PATH = "/secure/authorize";

  public WDAuthenticationFilter() {}

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {}

  @Override
  public void destroy() {}

  @Override
  public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException,
                                                                                           ServletException
  {
    try {
      // Any exception is caught below and answered with a 500, including a failed cast when the
      // request is not a WebDeterminationsServletRequest or a null path info.
      HttpServletRequest request = (WebDeterminationsServletRequest) req;
      HttpServletResponse response = (HttpServletResponse) resp;

      log.debug("Checking secure path for identity or authorization");

      // The authorize check comes first so the authorize request itself is never redirected back
      // to the authorize path.
      if (request.getPathInfo().startsWith(AUTHORIZE_PATH)) {
        log.debug("/secure/authorize called");
        authorize(request, response);
        return;
      } else if (AuthUtil.getWDAuthorisedIdentity(request) == null) {
        log.debug("No authorized identity found, redirecting...");
        redirectToAuthorizeUrl(request, response);
        return;
      } else {
        log.debug("Authorized identity found. Continuing...");
        chain.doFilter(request, response);
      }
    } catch (Exception e) {
      log.error("Internal server error", e);
      ((HttpServletResponse) resp).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return;
    }
  }

  private void authorize(HttpServletRequest request, HttpServletResponse response)
      throws IOException
  {
    String authId = null;
    log.debug("Authorize called. Trying to get app server defined identity");
    authId = getWeblogicAuthorisedIdentity(request);

    // The identity is stored before the redirect is checked, so it stays set even when the
    // redirect is refused.
    if (!StringUtils.isEmpty(authId)) {
      AuthUtil.setWDAuthorisedIdentity(request, authId);
      String redirect = request.getParameter("redirect");
      // The redirect must start with the context path and with a single slash, not "//" or "/\".
      // For example, "/app/page" with context "/app" is followed, while "//host/page" is refused.
      if (redirect != null && redirect.startsWith(request.getContextPath()) && redirect.startsWith("/")
          && !redirect.startsWith("//") && !redirect.startsWith("/\\")) {
        response.sendRedirect(redirect);
        return;
      } else {
        log.warn("Forbidden: /secure/authorize with null or non-local redirect " + redirect);
      }
    } else {
      log.warn("/secure/authorize called but no authorization id was found." +
               " This means that either the app server is not protecting /secure/authorize/* " +
               "or that something has gone wrong and we could not a extract the Security Subject");
    }
    // Reached when no identity was found (401) or the redirect was refused (403); an empty but
    // non-null identity also gets 403.
    int status = authId == null ? HttpServletResponse.SC_UNAUTHORIZED : HttpServletResponse.SC_FORBIDDEN;
    String error = authId == null ? "Unauthorized" : "Forbidden";
    response.sendError(status, error);
  }

  private void redirectToAuthorizeUrl(HttpServletRequest request, HttpServletResponse response)
      throws IOException
  {
    String redirect = request.getRequestURI();
    String query = request.getQueryString();
    if (query != null && query.length() > 0)
      redirect += "?" + query;
    // Example: context "/app", URI "/app/page" and query "a=1" give "/app/page?a=1". That is cut
    // from the first occurrence of the context path, URL-encoded, and sent as
    // "/app/secure/authorize?redirect=...".
    redirect =
        "?redirect=" + WebUtil.urlPathEncode(redirect.substring(redirect.indexOf(request
            .getContextPath())));
    redirect = request.getContextPath() + AUTHORIZE_PATH + redirect;
    response.sendRedirect(redirect);
  }

  private static String getWeblogicAuthorisedIdentity(HttpServletRequest request)
  {
    Subject subject = Security.getCurrentSubject();
    // Returns null, or the user name of the current WebLogic subject; an anonymous subject counts
    // as no identity.
    if (subject == null || SubjectUtils.isUserAnonymous(subject))
      return null;
    log.debug("weblogic.security.Security.getCurrentSubject() returned a subject");
    return SubjectUtils.getUsername(subject);
  }
}
