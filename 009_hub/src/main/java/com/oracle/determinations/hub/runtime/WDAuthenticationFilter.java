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

/**
 * Functionality to ensure that Chat is only accessible to users that have been
 * authenticated within the Hub server.
 *
 * The design for this is as folows:
 * - A request to /secure/authorize/<path> path is intended to ensure that we
 *   have an authenticated user and then redirect to <path>, and must be
 *   protected by the app server.
 *   This goes no further - it will redirect to the requested <path>, or return
 *   an error.
 * - Any other request passed through this filter must have an authorized
 *   identity set, otherwise it is redirected to /secure/authorize.
 */
public class WDAuthenticationFilter implements Filter
{
  private static final Logger log = LogManager.getLogger(WDAuthenticationFilter.class);

  /** Path under the restful path that we will use for authorize. **/
  public static final String AUTHORIZE_PATH = "/secure/authorize";

  @Override
  public void init(final FilterConfig filterConfig) throws ServletException
  {
  }

  @Override
  public void destroy()
  {
  }

  @Override
  public void doFilter(final ServletRequest req, final ServletResponse resp, final FilterChain chain)
    throws IOException, ServletException
  {
    // Requests of any other type fail here with ClassCastException.
    final HttpServletRequest request = (WebDeterminationsServletRequest) req;
    final HttpServletResponse response = (HttpServletResponse) resp;
    log.debug("Checking secure path for identity or authorization");
    // The authorize path is handled before the identity check, so it is reachable without an
    // identity, and it never continues down the chain.
    if (request.getPathInfo().startsWith(AUTHORIZE_PATH))
    {
      log.debug("/secure/authorize called");
      authorize(request, response);
      return;
    }

    // The identity is put in the session by authorize; without it every other path is sent to
    // authorize first.
    if (AuthUtil.getWDAuthorisedIdentity(request) == null)
    {
      log.debug("No authorized identity found, redirecting...");
      redirectToAuthorizeUrl(request, response);
      return;
    }

    log.debug("Authorized identity found. Continuing...");
    chain.doFilter(request, response);
  }

  /**
   * Authorize the request using the identity defined by the app server.
   * If we have an authorized identity then we add that to the session and
   * redirect to the local path given in the redirect parameter; otherwise an
   * error is returned.
   */
  private void authorize(final HttpServletRequest request, final HttpServletResponse response) throws IOException
  {
    log.debug("Authorize called. Trying to get app server defined identity");
    final String authId = getWeblogicAuthorisedIdentity(request);
    // A null or empty username counts as no identity.
    if (!StringUtils.isEmpty(authId))
    {
      AuthUtil.setWDAuthorisedIdentity(request, authId);
      final String redirect = request.getParameter("redirect");
      // have to be sure that this redirect is local, and that this is why
      // we will check to ensure that it has the local ContextRoot to it.
      if (redirect != null && redirect.startsWith(request.getContextPath()) && redirect.startsWith("/")
          && !redirect.startsWith("//") && !redirect.startsWith("/\\"))
      {
        response.sendRedirect(redirect);
        return;
      } else {
        log.warn("Forbidden: /secure/authorize with null or non-local redirect " + redirect);
      }
    } else {
      log.warn("/secure/authorize called but no authorization id was found. " +
               "This means that either the app server is not protecting /secure/authorize/* " +
               "or that something has gone wrong and we could not a extract the Security Subject");
    }

    // Only a null id gives 401. An empty id, or a null or non-local redirect, gives 403.
    final int status = authId == null ? HttpServletResponse.SC_UNAUTHORIZED : HttpServletResponse.SC_FORBIDDEN;
    final String error = authId == null ? "Unauthorized" : "Forbidden";
    response.sendError(status, error);
  }


  /**
   * Redirect to the 'secure/authorize' path and pass along this request to
   * be checked as an additional parameter.
   */
  private void redirectToAuthorizeUrl(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    // The redirect is cut to start at the context path, so it can pass the local check in
    // authorize. For example, path /ctx/a with query b=1 becomes /ctx/secure/authorize?redirect=
    // followed by the encoded /ctx/a?b=1.
    String redirect = request.getRequestURI();
    String query = request.getQueryString();
    if (query != null && query.length() > 0)
      redirect += "?" + query;
    redirect = "?redirect=" + WebUtil.urlPathEncode(redirect.substring(redirect.indexOf(request.getContextPath())));
    redirect = request.getContextPath() + AUTHORIZE_PATH + redirect;
    response.sendRedirect(redirect);
  }

  private static String getWeblogicAuthorisedIdentity(HttpServletRequest request)
  {
    // The current WebLogic subject is used; a missing or anonymous subject yields null, which
    // authorize answers with 401.
    final Subject subject = Security.getCurrentSubject();

    if (subject == null || SubjectUtils.isUserAnonymous(subject))
      return null;
    log.debug("weblogic.security.Security.getCurrentSubject() returned a subject");
    return SubjectUtils.getUsername(subject);
  }
}
