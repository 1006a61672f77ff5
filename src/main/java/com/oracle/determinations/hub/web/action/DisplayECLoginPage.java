/*
 * Renders the Engagement Cloud login page for a token given at construction. The token is checked
 * for presence, registration with JsonEcLoginToken and expiry. On success it is put in the
 * template context with status 200; on the first failure an error message is shown with status
 * 500. The page is rendered either way.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.text.StringUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.velocity.VelocityContext;

public class DisplayECLoginPage extends Action
{
  private static final Logger log = LogManager.getLogger(DisplayECLoginPage.class);

  public static final String URI = "ec-login";

  private static final String Template = "hub/templates/ec_login.vm";

  private final String m_Token;

  public DisplayECLoginPage(String token)
  {
    this.m_Token = token;
  }

  @Override
  public void submit() throws ServletException, IOException
  {
    final HttpServletResponse response = getResponse();
    final VelocityContext context = getTemplateEngine().initBasicContext(getRequest());
    String errorMsg = null;
    if (StringUtils.isEmpty(m_Token))
    {
      errorMsg = "Missing callback token";
    }
    else if (!JsonEcLoginToken.hasToken(m_Token))
    {
      errorMsg = "OPA generated token missing";
    }
    else if (System.currentTimeMillis() > JsonEcLoginToken.getTokenExpiry(m_Token))
    {
      errorMsg = "OPA generated token expired";
    }

    if (errorMsg != null)
    {
      log.debug("Engagment Cloud login landing page encountered an error: " + errorMsg);
      context.put("errorMsg", errorMsg);
      // Unlike the landing page, every failure here, expiry included, answers 500.
      WebUtil.setWebResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    else
    {
      // The template receives the token only when all checks pass.
      context.put("token", m_Token);
      WebUtil.setWebResponseOK(getRequest(), getResponse());
    }
    getTemplateEngine().evaluate(Template, context, getResponse());
  }
}
