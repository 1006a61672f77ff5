/*
 * Renders the message log page listing every customer log entry the caller may see. The
 * constructor creates and registers an audit. submit records the caller's permission context on
 * it, fetches the entries with that context and renders them with the Logs menu focused. A
 * permission failure marks the audit failed and is handed to the base action without rendering.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.CustomerLogEntry;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.CustomerLoggingService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.TemplateEngine;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;

public class DisplayCustomerLogsAction extends Action {

  private static final String pageTemplate = "hub/templates/customer_logs.vm";

  public static final String URI = "/logs";

  private Audit audit;

  public DisplayCustomerLogsAction() {
    // The audit is registered with the base action at construction, so it is in place before
    // submit runs.
    audit = new Audit("", "Cannot display message log page",
        AuditObjectType.HUB_PAGE, AuditOperation.DISPLAY);
    setAudit(audit);
  }

  @Override
  public void submit() throws ServletException, IOException {
    HttpServletRequest request = getRequest();

    List<CustomerLogEntry> logEntries = null;
    CustomerLoggingService service =
      ServiceLocator.getInstance().getCustomerLoggingService();

    // The permission context comes from the session's authentication token. The service checks
    // access with it, and the audit records it.
    PermissionContext pCtx =
        new PermissionContext(WebUtil.getAuthenticationToken(request), null);
    audit.setAuthentication(pCtx);

    try {
      // A HubPermissionException fails the audit and returns without a page. Any other
      // HubRuntimeException becomes a ServletException, so the list reaches the template only
      // after a successful fetch.
      logEntries = service.getAllLogEntries(pCtx);
    }
    catch (HubPermissionException e) {
      audit.setFail(e);
      handlePermissionsException(e);
      return;
    }
    catch (HubRuntimeException e) {
      throw new ServletException("Error getting log entries", e);
    }

    VelocityContext context = getTemplateEngine().initContext(request);
    // The entries go to the template under "logs" just as the service returned them.
    context.put("logs", logEntries);

    // The Logs item in the top menu is marked as the focused item.
    TemplateEngine.setTopMenuFocusLogs(context);
    WebUtil.setWebResponseOK(getRequest(), getResponse());

    getTemplateEngine().evaluate(pageTemplate, context, getResponse());
  }

}
