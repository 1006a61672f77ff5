/*
 * Runs another Action as a JsonAction. Init, feature, mobile-context and permission-fault calls go
 * straight to the wrapped action. Submit runs it, commits its audit, then writes an ACS log entry
 * for the request under the given verb. The wrapper holds no request of its own, so init must
 * reach the wrapped action before authorize or submit read that request.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.encoding.Encoder;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.TemplateEngine;
import com.oracle.determinations.hub.web.rest.mobile.ACSLoggerImpl;
import com.oracle.determinations.util.logging.ActionLogger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wrapper class that delegates to an action and, after it has been submitted,
 * adds an ACS log entry when the action logger is enabled.
 */
public class ACSLoggingWrapper extends JsonAction
{
  private final static Logger log = LogManager.getLogger(ACSLoggingWrapper.class);

  private final Action action;
  private final ActionLogger actionLogger;
  private final Encoder encoder;
  private final String verb;

  public ACSLoggingWrapper(Action action, ActionLogger actionLogger, Encoder encoder, String verb)
  {
    this.action = action;
    this.actionLogger = actionLogger;
    this.encoder = encoder;
    this.verb = verb;
  }

  @Override
  public void init(HttpServletRequest req, HttpServletResponse resp, TemplateEngine templateEngine) throws ServletException, IOException
  {
    action.init(req, resp, templateEngine);
  }

  @Override
  public boolean authorize() throws HubPermissionException
  {
    // A JsonAction decides for itself; any other action counts as authorised only when its request
    // carries a hub authentication token.
    if (action instanceof JsonAction)
    {
      return ((JsonAction)action).authorize();
    }
    else
    {
      return WebUtil.getAuthenticationToken(action.getRequest()) != null;
    }
  }

  @Override
  public void submit() throws ServletException, IOException
  {
    try
    {
      action.submit();
    }
    finally
    {
      // Committed in finally so the audit is saved even when submit throws; the exception then
      // propagates and no ACS entry is written.
      Action.commitAudit(action);
    }
    // A null or disabled logger skips ACS logging.
    if (actionLogger != null && actionLogger.isEnabled())
    {
      final HttpServletRequest req = action.getRequest();
      new ACSLoggerImpl(actionLogger, encoder).logAction(req, verb);
    }
  }

  @Override
  public byte requiresFeatures()
  {
    return action.requiresFeatures();
  }

  @Override
  public boolean isMobileContext()
  {
    return action.isMobileContext();
  }

  @Override
  public void setMobileContext(boolean mobileContext)
  {
    action.setMobileContext(mobileContext);
  }

  @Override
  protected void handlePermissionsException(HubPermissionException ex, String redirect) throws IOException
  {
    action.handlePermissionsException(ex, redirect);
  }

  @Override
  protected void handlePermissionsException(HubPermissionException ex)
  {
    // This overload cannot throw IOException, so a failure from the wrapped handler is logged and
    // ignored.
    try
    {
      action.handlePermissionsException(ex);
    }
    catch (IOException e)
    {
      log.warn("error handling json permissions fault. Error logged but ignored", e);
    }
  }
}
