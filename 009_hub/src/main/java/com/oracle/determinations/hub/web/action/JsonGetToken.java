/*
 * Returns a security token for the logged-in user as a JSON object with a single "token" key. With
 * external IDCS identity management, an OAuth access token already held in the session is returned
 * as is. Otherwise, or when the session holds none, the security token service issues a new user
 * token for the authenticated user name. Failures are routed by exception type: permission
 * failures mark the shared audit as failed, hub runtime errors are logged and written as a JSON
 * fault, and anything else goes to the generic handler.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.IdentityManagement;
import com.oracle.determinations.hub.model.OAuthTokenSessionWrapper;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JsonGetToken extends JsonAction {
    public static final String URI = "/token";

    private static final Logger log = LogManager.getLogger(JsonGetToken.class);

    /**
     * Registered with the base action in the constructor, so this one instance carries the outcome
     * of each submit; its failure message is what gets recorded when the token cannot be produced.
     */
    private final Audit audit = new Audit("", "Cannot retrieve security token for user", AuditObjectType.SECURITY_TOKEN, AuditOperation.READ); 

    public JsonGetToken() {
        setAudit(audit);
    }

    @Override
    public void submit() throws ServletException, IOException {
        HttpServletResponse response = getResponse();
        AuthenticationToken auth = WebUtil.getAuthenticationToken(getRequest());
        // Attached before the login check so that a rejected caller is still audited against their
        // authentication.
        audit.setAuthentication(auth);

        String token = null;
        
        try  {
            assertLoggedIn(auth);

            // with external IDCS, prefer the OAuth access token held in the session
            if(ServiceLocator.getInstance().getIdentityManagementService().getIdentityManagement() == IdentityManagement.EXTERNAL_IDCS) {
                OAuthTokenSessionWrapper tokenWrapper = WebUtil.getOAuthAccessTokenFromSession(getRequest());
                if(tokenWrapper != null) {
                    token = tokenWrapper.token;
                }
            } 
            
            // Reached when identity management is not external IDCS, or when it is but the session
            // wrapper was missing.
            if(token == null) {
                token = ServiceLocator.getInstance().getSecurityTokenService().issueUserToken(auth.getUserName()).getTokenValue();
            }
            
            try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
                writer.object();
                writer.key("token").value(token);
                writer.endObject();
            }
        } catch(HubPermissionException ex) {
            audit.setFail(ex);
            handlePermissionsException(ex);
        } catch(HubRuntimeException ex) {
            log.error("Error getting security token " + ex.toString(), ex);
            JSONUtil.writeJsonFault(response, ex, (byte) 1);
        } catch(Exception ex) {
            handleException(ex);
        }
    }

}
