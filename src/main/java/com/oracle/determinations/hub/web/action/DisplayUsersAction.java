/*
 * Renders the users page of the permissions area, or its API-client view when
 * setDisplayApiClients(true) is called before submit. submit counts logins in the past thirty days
 * and reads the identity management mode. From the mode it derives externalUsers, true for any
 * mode except INTERNAL, and externalIDCS, true only for EXTERNAL_IDCS. These flags, the view flag
 * and a localized login sentence go straight into the Velocity context rather than into a JSON
 * object. Permission failures are audited and passed to the base class before any rendering.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.IdentityManagement;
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

/**
 * This class gets the server data needed to populate the users page.
 *
 */
public class DisplayUsersAction extends Action {
    public static final String URI = "/users";
    private static final String pageTemplate = "hub/templates/users.vm";

    /**
     * Defaults to the users view until setDisplayApiClients changes it.
     */
    private boolean displayApiClients = false;
    /**
     * The audit is created per instance and registered with the base class in the constructor.
     */
    private Audit audit = new Audit(
        "", 
        "Cannot display users in permissions page",
        AuditObjectType.HUB_PAGE,
        AuditOperation.DISPLAY
    );

    public DisplayUsersAction() {
        setAudit(audit);
    }
    
    public void init(HttpServletRequest request, HttpServletResponse response,
            TemplateEngine templateEngine) throws ServletException, IOException {
        // Adds nothing to the base initialisation; it only delegates.
        super.init(request, response, templateEngine);
    }

    /**
     * Must be called before submit, because submit reads the flag first to choose the audit
     * message and view.
     */
    public void setDisplayApiClients(boolean displayApiClients) {
        this.displayApiClients = displayApiClients;
    }

    public void submit() throws ServletException, IOException {
        if (displayApiClients) {
            // Switched before any service call, so every later audit failure in this request uses
            // the API-client message.
            audit.overrideMessages("", "Cannot display API clients in permissions page");
        }

        PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
        audit.setAuthentication(ctx);

        UserService userService = ServiceLocator.getInstance().getUserService();
        IdentityManagementService idmService = ServiceLocator.getInstance().getIdentityManagementService();

        VelocityContext context = getTemplateEngine().initContext(getRequest());

        // Declared outside the try for use after it; since both catches leave submit, these hold
        // service-derived values whenever execution continues past the try.
        int logins = 0;
        boolean externalUsers = false;
        boolean externalIDCS = false;

        try {
            logins = userService.getLoginsSince(DateUtil.getThirtyDaysAgo(), ctx);
            IdentityManagement idManagement = idmService.getIdentityManagement();
            // EXTERNAL_IDCS makes both flags true, EXTERNAL_APP_SERVER gives externalUsers true
            // and externalIDCS false, and INTERNAL makes both false.
            externalUsers = idManagement != IdentityManagement.INTERNAL;
            externalIDCS = idManagement == IdentityManagement.EXTERNAL_IDCS;
        } catch (HubPermissionException hpe) {
            audit.setFail(hpe);
            handlePermissionsException(hpe);
            return;
        } catch (Exception e) {
            throw new ServletException("Error getting authentication entities", e);
        }

        TemplateEngine.setTopMenuFocusUsers(context);

        // Status is set before evaluate writes the body.
        WebUtil.setWebResponseOK(getRequest(), getResponse());

        context.put("displayApiClients", displayApiClients);
        context.put("externalUsers", externalUsers);
        context.put("externalIDCS", externalIDCS);

        // Exactly one login selects the singular text; 0 logins give "0 users have logged in
        // within the past 30 days".
        if (logins == 1) {
            context.put("loginCount", localize(new LocalizableMessage("1 user has logged in within the past 30 days")));
        } else {
            context.put("loginCount", localize(new LocalizableMessage("{0} users have logged in within the past 30 days", new Object[]{logins})));
        }

        getTemplateEngine().evaluate(pageTemplate, context, getResponse());
    }
}
