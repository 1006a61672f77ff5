/*
 * Returns a security token for the logged-in user as JSON {"token": value}. When identity
 * management is external IDCS and the session holds an OAuth access token, that token is returned
 * as it is. Otherwise, or when the session has none, a user token is issued by the security token
 * service. Permission failures mark the audit failed, token service failures are logged, and every
 * error goes to one of the base action's handlers.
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

public class JsonGetToken
extends JsonAction
{
  public static final  String URI  = "/token";
  private static final Logger log  = LogManager.getLogger(JsonGetToken.class);

  private final Audit audit = new Audit("","Cannot retrieve security token for user",AuditObjectType.SECURITY_TOKEN,AuditOperation.READ);

  public JsonGetToken()
  {
    setAudit(audit);
  }

  @Override
  public void submit() throws ServletException, IOException
  {
    HttpServletResponse response = getResponse();

    AuthenticationToken auth = WebUtil.getAuthenticationToken(getRequest());
    audit.setAuthentication(auth);

    // Stays null unless the session OAuth token is found; null is the signal to fall back to
    // issuing a user token.
    String token = null;
    try
    {
      // The login check runs before the identity management lookup and before any token is read or
      // issued.
      assertLoggedIn(auth);
      if (ServiceLocator.getInstance().getIdentityManagementService().getIdentityManagement() == IdentityManagement.EXTERNAL_IDCS)
      {
        OAuthTokenSessionWrapper tokenWrapper = WebUtil.getOAuthAccessTokenFromSession(getRequest());
        if (tokenWrapper != null)
        {
          token = tokenWrapper.token;
        }
      }

      if (token == null)
      {
        token = ServiceLocator.getInstance().getSecurityTokenService().issueUserToken(auth.getUserName()).getTokenValue();
      }

      // The writer is opened only after a token is obtained, so a failure above leaves the
      // response to the exception handlers.
      try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response))
      {
        writer.object();
        writer.key("token").value(token);
        writer.endObject();
      }
    }
    catch (HubPermissionException e)
    {
      audit.setFail(e);
      handlePermissionsException(e);
    }
    catch (HubRuntimeException e)
    { // Covers error getting token after successful authentication
      // HubRuntimeException is logged here with its stack trace before the generic handler, while
      // other exceptions go straight to handleException.
      log.error("Error getting security token " + e.toString(), e);
      handleException(e);
    }
    catch (Exception e)
    {
      handleException(e);
    }
  }

}
