/*
 * Handles the callback page where Engagement Cloud service credentials arrive with a
 * hubRequestToken. The token must be present, known to JsonEcLoginToken and unexpired, and ecId
 * and ecSecret must pass DataServiceValidator. Only then are the credentials stored against the
 * token together with the caller's authentication token. The first failed check sets an error
 * message and status, and the template is rendered in every case.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.action.validation.DataServiceValidator;
import com.oracle.determinations.util.localization.Localizable;
import com.oracle.determinations.util.text.StringUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * This action collects the Engagement Cloud service login credentials and stores them with the
 * hub generated request token. If the token is missing, unknown or expired we respond with an error
 * message.
 */
public class DisplayECLoginLandingPage extends Action
{
  private static final Logger log = LogManager.getLogger(DisplayECLoginLandingPage.class);

  public static final String URI = "ec-login-landing";

  private static final String Template = "hub/templates/ec_login_landing.vm";

  /**
   * Status used for any error; it is 400 unless the token has expired, which sets 408, and being a
   * field it keeps that value on this instance afterwards.
   */
  int errorCode = HttpServletResponse.SC_BAD_REQUEST;

  @Override
  public void submit() throws ServletException, IOException
  {
    final HttpServletResponse response = getResponse();
    final VelocityContext context = getTemplateEngine().initBasicContext(getRequest());
    String token = getRequest().getParameter("hubRequestToken");
    String errorMsg = null;
    if (StringUtils.isEmpty(token))
    {
      errorMsg = "Missing callback token";
    }
    else if (!JsonEcLoginToken.hasToken(token))
    {
      errorMsg = "OPA generated token missing";
    }
    else
    {
      long expiry = JsonEcLoginToken.getTokenExpiry(token);
      // Expiry is compared as epoch milliseconds; a token whose expiry equals the current time
      // still passes.
      if (System.currentTimeMillis() > expiry)
      {
        errorMsg = "OPA generated token expired";
        errorCode = HttpServletResponse.SC_REQUEST_TIMEOUT;
      }
      else
      {
        // check that the ecId and ecSecret are valid opa-service credentials:
        String ecId = getRequest().getParameter("ecId");
        String ecSecret = getRequest().getParameter("ecSecret");
        DataServiceValidator dsv = new DataServiceValidator();
        if (!dsv.validateServiceUser(ecId, "ecId", true))
        {
          // The validator records a localisable error under the field name passed in, which is
          // looked up here and localised for display.
          errorMsg = localize((Localizable)dsv.getLocaliserErrors().get("ecId"));
        }
        else if (!dsv.validateServicePassword(ecSecret, "ecSecret"))
        {
          errorMsg = localize((Localizable)dsv.getLocaliserErrors().get("ecSecret"));
        }
        else
        {
          // The authentication token can be null when the request has none; it is passed on as is.
          JsonEcLoginToken.addCredentials(token, ecId, ecSecret, WebUtil.getAuthenticationToken(getRequest()));
          WebUtil.setWebResponseOK(getRequest(), getResponse());
        }
      }
    }

    if (errorMsg != null)
    {
      log.debug("Engagment Cloud login landing page encountered an error: " + errorMsg);
      context.put("errorMsg", errorMsg);
      WebUtil.setWebResponse(response, errorCode);
    }
    getTemplateEngine().evaluate(Template, context, getResponse());
  }
}
