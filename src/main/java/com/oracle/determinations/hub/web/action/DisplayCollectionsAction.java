/*
 * Renders the collections page, which shows how many users logged in over the last 30 days and
 * whether identities are managed externally. An audit record is created in the constructor and
 * registered with the base action. submit fills in its authentication and marks it failed when a
 * permission check rejects the caller. Other lookup errors become ServletExceptions, and the page
 * is rendered only when both lookups succeed.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.IdentityManagementService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.hub.util.DateUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.TemplateEngine;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

public final class DisplayCollectionsAction extends Action {

  public static final String URI = "/collections";

  private static final String pageTemplate = "hub/templates/collections.vm";

  private Audit audit;

  public DisplayCollectionsAction() {
    // The audit is created here and registered through setAudit, so it exists before submit. Its
    // failure text applies if the page cannot be shown.
    audit = new Audit("", "Cannot display collections in permissions page",
        AuditObjectType.HUB_PAGE, AuditOperation.DISPLAY);
    setAudit(audit);
  }

  @Override
  public void init(HttpServletRequest request, HttpServletResponse response, TemplateEngine templateEngine)
  throws ServletException, IOException {
    super.init(request, response, templateEngine);
  }

  @Override
  public void submit() throws ServletException, IOException {
    // The permission context is built from the session's authentication token, and the same
    // context is recorded on the audit.
    final PermissionContext ctx =
        new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
    audit.setAuthentication(ctx);

    UserService userService = ServiceLocator.getInstance().getUserService();
    IdentityManagementService idmService =
        ServiceLocator.getInstance().getIdentityManagementService();

    final VelocityContext context = getTemplateEngine().initContext(getRequest());
    int logins = 0;
    boolean externalUsers = false;
    try {
      // Both lookups share one try block. A permission failure in either one marks the audit
      // failed, delegates to handlePermissionsException and returns without rendering. Any other
      // exception aborts the request.
      logins = userService.getLoginsSince(DateUtil.getThirtyDaysAgo(), ctx);
      externalUsers = idmService.isExternallyManagedIdentity();
    }
    catch (HubPermissionException e) {
      audit.setFail(e);
      handlePermissionsException(e);
      return;
    }
    catch (Exception e) {
      throw new ServletException("Error getting collections", e);
    }

    TemplateEngine.setTopMenuFocusUsers(context);

    WebUtil.setWebResponseOK(getRequest(), getResponse());

    context.put("externalUsers", externalUsers);
    // The singular text is used only for exactly one login. For example, 0 gives "0 users have
    // logged in within the past 30 days" and 5 gives "5 users have logged in within the past 30
    // days".
    if (logins == 1) {
      context.put("loginCount",
          localize(new LocalizableMessage("1 user has logged in within the past 30 days")));
    }
    else {
      context.put( "loginCount",
          localize(new LocalizableMessage("{0} users have logged in within the past 30 days",
          new Object[] { Integer.valueOf(logins) })) );
    }

    getTemplateEngine().evaluate(pageTemplate, context, getResponse());
  }
}
