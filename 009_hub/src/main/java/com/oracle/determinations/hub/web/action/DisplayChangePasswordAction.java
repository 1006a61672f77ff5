/*
 * Shows the change-password page, but only for locally managed identities. Stale session messages
 * are cleared first, and an optional redirect target is passed to the template.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.WebUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.velocity.VelocityContext;

public class DisplayChangePasswordAction extends Action {

  private static final Logger log = LogManager.getLogger(DisplayChangePasswordAction.class);

  public static final String URI = "/changepassword";

  private static final String pageTemplate = "hub/templates/change-password.vm";

  public void submit() throws ServletException, IOException {
    log.debug("change password called");

    try {
      // For externally managed identities the check throws HubRuntimeException. That exception is
      // wrapped in a ServletException, so the page is never rendered.
      ServiceLocator.getInstance().getIdentityManagementService().checkNotExternallyManagedIdentity();
    }
    catch (HubRuntimeException e) {
      throw new ServletException("This page should not be called for externally managed identities", e);
    }

    HttpServletRequest request = getRequest();

    // Clear any stale message from the session
    WebUtil.clearSessionPageMessage(request);

    final VelocityContext context = getTemplateEngine().initContext(getRequest());

    // The optional redirect parameter gets a leading slash when it lacks one, so "news" becomes
    // "/news" and "/news" is unchanged. Without the parameter, no redirect key is put in the
    // context.
    String redirect = request.getParameter("redirect");
    // prefix with slash
    if (redirect != null) {
      if (!redirect.startsWith("/")) {
        redirect = "/" + redirect;
      }
      context.put("redirect", redirect);
    }

    WebUtil.setWebResponseOK(getResponse());
    getTemplateEngine().evaluate(pageTemplate, context, getResponse());
  }
}
