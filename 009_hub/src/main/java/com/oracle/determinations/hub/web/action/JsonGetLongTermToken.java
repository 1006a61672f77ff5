/*
 * Issues a long-term security token for the user of the current request and returns it as JSON.
 * The request's authentication token is attached to the audit first, so that any failure is
 * recorded against that user. The login check then runs, and the security token service issues a
 * token for the user name. Permission failures mark the audit as failed and go to the shared
 * permission handler. Other hub runtime errors are logged and written as a JSON fault, and on
 * success the body carries the token value under "token".
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.SecurityToken;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Get a long-term security token for the current user.
 *
 */
public class JsonGetLongTermToken extends JsonAction {

    private static final Logger log = LogManager.getLogger(JsonGetLongTermToken.class);

    /**
     * Audit shared by every submit on this instance; the constructor registers it with the base
     * action, and submit fills in the user before any step can fail.
     */
    private final Audit audit =
            new Audit("", "Cannot issue security token for user",
                      AuditObjectType.USER, AuditOperation.AUTHENTICATE);

    public JsonGetLongTermToken() {
        setAudit(audit);
    }

    @Override
    public void submit()
            throws ServletException, IOException {
        HttpServletResponse response = getResponse();

        AuthenticationToken auth = WebUtil.getAuthenticationToken(getRequest());

        audit.setAuthentication(auth);
        // The audited object is the authenticated user, so its id is taken from the authentication
        // just set.
        audit.setObjectID(audit.getAuthenticationID());
        if (auth != null) {
            audit.overrideMessages("",
                                   String.format("Cannot issue security token for user '%s'", auth.getUserName()));
        }

        SecurityToken token = null;
        try {
            // Runs before auth.getUserName() is read on the next line.
            assertLoggedIn(auth);

            token = ServiceLocator.getInstance().getSecurityTokenService().issueUserToken(auth.getUserName());
        } catch (HubPermissionException e) {
            audit.setFail(e);
            handlePermissionsException(e);
            return;
        } catch (HubRuntimeException e) {
            log.error("Error getting security token " + e.toString(), e);
            JSONUtil.writeJsonFault(response, e, (byte) 1);
            return;
        }

        // Only reached when the issue call returned, because both catch blocks return.
        JSONObject jsonToken = new JSONObject();
        jsonToken.put("token", token.getTokenValue());

        JSONUtil.writeJSONSuccess(response, jsonToken);
    }

}
