package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.util.WebUtil;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action class to implement language changes.
 */
public class ChangeLanguageAction extends Action
{
  private final Locale locale;

  /**
   * Creates a ChangeLanguageAction using the specified locale.
   *
   * @param locale the new locale.
   */
  public ChangeLanguageAction(Locale locale)
  {
    this.locale = locale;
  }

  @Override
  public void submit() throws ServletException, IOException
  {
    final HttpServletRequest req = getRequest();
    final HttpServletResponse resp = getResponse();

    // The locale is stored before redirecting so that the default page already renders in the new
    // language.
    WebUtil.setLocale(req, resp, locale);

    // Redirect to the default page.
    final String redirectURL = resp.encodeRedirectURL(DefaultAction.getDefaultRedirectURL(req));
    resp.sendRedirect(redirectURL);
  }
}
