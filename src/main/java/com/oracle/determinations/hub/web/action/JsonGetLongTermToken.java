/*
 * Issues a long-term security token for the logged-in user of the request and returns it as JSON
 * of the form {"token": value}. The audit entry is created once per action instance and registered
 * with the base action in the constructor. During submit it is filled in with the caller's
 * authentication and user ID. Permission failures mark the audit failed and go to the permissions
 * handler. Token service failures are logged and answered with a server-error JSON fault.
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

public class JsonGetLongTermToken
extends JsonAction
{
  private static final Logger                 log         = LogManager.getLogger(JsonGetLongTermToken.class);

  /**
   * Starts with a generic failure message; submit replaces it with one naming the user once the
   * authentication token is known.
   */
  private final        Audit                  audit       = new Audit("","Cannot issue security token for user",AuditObjectType.USER, AuditOperation.AUTHENTICATE);

  public JsonGetLongTermToken()
  {
    setAudit(audit);
  }

  @Override
  public void submit() throws ServletException, IOException
  {
    HttpServletResponse response = getResponse();
    AuthenticationToken auth = WebUtil.getAuthenticationToken(getRequest());
    audit.setAuthentication(auth);
    audit.setObjectID(audit.getAuthenticationID());

    // The user name is only put into the message when an authentication token exists, so a request
    // without one keeps the generic text.
    if (auth != null)
    {
      audit.overrideMessages("", String.format("Cannot issue security token for user '%s'", auth.getUserName()));
    }

    SecurityToken token;
    try
    {
      // The login check runs before issueLongTermToken, so the token request only follows a passed
      // check.
      assertLoggedIn(auth);
      token = ServiceLocator.getInstance().getSecurityTokenService().issueLongTermToken(auth.getUserName());
    }
    catch (HubPermissionException e)
    {
      audit.setFail(e);
      handlePermissionsException(e);
      return;
    }
    catch (HubRuntimeException e)
    { // Covers error getting token after successful authentication
      log.error("Error getting security token " + e.toString(), e);
      JSONUtil.writeJsonFault(response, "Error getting security token", JSONUtil.JSON_ERROR_SERVER);
      return;
    }

    JSONObject jsonToken = new JSONObject();
    jsonToken.put("token", token.getTokenValue());
    JSONUtil.writeJSONSuccess(response, jsonToken);
  }
}
