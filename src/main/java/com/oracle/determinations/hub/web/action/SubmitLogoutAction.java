/*
 * Logs the current user out. It records an audit entry, rejects requests whose origin check fails
 * with 403, then ends the session in the way the configured identity management requires. The
 * authentication cookie is cleared on every path past the origin check. The browser is redirected
 * to the app's /logout page, or to an external logout URL when one applies. A HubRuntimeException
 * during logout is logged and audited, and the local session and CSRF cookie are still removed.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.idcs.IDCSConnection;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.IdentityManagement;
import com.oracle.determinations.hub.service.IdentityManagementService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.util.WeblogicWebUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SubmitLogoutAction extends Action {

    private static final Logger log = LogManager.getLogger(SubmitLogoutAction.class);

    private Audit audit = new Audit("Logout succeeded by a user", "Logout failed for a user",
            AuditObjectType.USER, AuditOperation.LOGOUT);

    public SubmitLogoutAction() {
        super();
        setAudit(audit);
    }

    @Override
    public void submit() throws ServletException, IOException {
        log.debug("SubmitLogoutAction called");

        HttpServletRequest request = getRequest();

        audit.setAuthentication(request);
        // The audited object is the logging-out user, so its ID is the authentication ID itself.
        audit.setObjectID(audit.getAuthenticationID());
        String userName = audit.getAuthenticationName();
        if (userName != null && userName.length() > 0) {
            audit.overrideMessages(String.format("Logout succeeded by user '%s'", userName),
                    String.format("Logout failed for user '%s'", userName));
        }

        HttpServletResponse response = getResponse();

        // Default target, kept when no external logout URL is available.
        String redirect = WebUtil.getWebAppURL(request, "/logout");

        try {
            assertMatchingOrigin(false);
        } catch (HubPermissionException e) {
            audit.setFail(e);
            // The session is left intact and no redirect is sent.
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        try {
            IdentityManagementService service = ServiceLocator.getInstance().getIdentityManagementService();
            IdentityManagement idm = service.getIdentityManagement();
            switch (idm) {
                case EXTERNAL_APP_SERVER: {
                    // In this mode the branch breaks before the default case, so this switch does
                    // not invalidate the local session or remove the CSRF cookie.
                    WeblogicWebUtil.doExternalLogoff(request);
                    String externalLogout = service.getExternalLogoutURL();
                    // Uses the configured external logout URL if present, otherwise stays on the
                    // app's /logout page.
                    redirect = externalLogout != null ? externalLogout : redirect;
                    audit.addDetail("identity management", "external application server");
                    break;
                }

                case EXTERNAL_IDCS: {
                    IDCSConnection connection = service.getIDCSConnection();
                    AuthenticationToken auth = WebUtil.getAuthenticationToken(request);
                    String idToken = auth != null ? auth.getIdToken() : null;
                    // Without an ID token there is no IDCS logout URL, and the app's own /logout
                    // page is used instead.
                    redirect = idToken != null ? connection.getLogoutUrl(idToken, WebUtil.getWebAppURL(request,
                            "/logout", false, true)) : redirect;
                    audit.addDetail("identity management", "external IDCS");
                }
                // falls through to also end the local session

                default: {
                    WebUtil.invalidateSession(request);
                    WebUtil.destroyCSRFTokenCookie(request, response);
                    break;
                }
            }
            audit.setSuccess();
        } catch (HubRuntimeException e) {
            log.error("Error logging out", e);
            audit.setFail(e);
            // Ends the local session even when the identity-management step failed, so an error
            // never leaves the user logged in here.
            WebUtil.invalidateSession(request);
            WebUtil.destroyCSRFTokenCookie(request, response);
        }
        WebUtil.clearAuthUserCookie(request, response);
        log.debug("redirect = " + redirect);

        // encodeRedirectURL lets the container add session information to the URL where it needs
        // to.
        response.sendRedirect(response.encodeRedirectURL(redirect));
    }
}
