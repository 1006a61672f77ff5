/*
 * Changes the user's language, or shows the language selection page. When the request yields a
 * locale, it is stored and the user is redirected to the default start page. Otherwise the
 * change-language template is rendered with status 200.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.util.WebUtil;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.velocity.VelocityContext;

public class DisplayChangeLanguageAction extends Action {

  private static final Logger log = LogManager.getLogger(DisplayChangeLanguageAction.class);

  public static final String URI_MATCH = "lang";
  private static final String pageTemplate = "hub/templates/change_lang.vm";

  public void submit() throws ServletException, IOException {
    log.debug("DisplayChangeLanguageAction submit");

    HttpServletRequest request = getRequest();
    HttpServletResponse response = getResponse();

    // The locale comes from the request itself. A null result means none was supplied, which
    // selects the page branch below.
    Locale locale = WebUtil.getInitialLocaleFromRequest(request, true);
    if (locale != null) {
      WebUtil.setLocale(request, response, locale);
      // The redirect goes to the same target DefaultAction uses, "/" or "/news" depending on
      // whether the user is signed in.
      String redirect = response.encodeRedirectURL(DefaultAction.getDefaultRedirectURL(request));
      response.sendRedirect(redirect);
    }
    else {
      // No locale in the request, so display the language change page
      final VelocityContext context = getTemplateEngine().initContext(getRequest());
      WebUtil.setWebResponseOK(getResponse());
      getTemplateEngine().evaluate(pageTemplate, context, getResponse());
    }
  }
}
