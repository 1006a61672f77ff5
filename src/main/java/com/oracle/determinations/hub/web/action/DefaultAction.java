/*
 * Redirects to the start page, which depends on whether the request carries an authentication
 * token.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.util.WebUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefaultAction extends Action {

  /**
   * A request without a token goes to "/", and one with a token goes to "/news". Either path is
   * turned into a full URL by WebUtil.getWebAppURL. Other actions reuse this method.
   */
  public static String getDefaultRedirectURL(HttpServletRequest request) {
    String redirect;
    if (WebUtil.getAuthenticationToken(request) == null) {
      redirect = "/";
    }
    else {
      redirect = "/news";
    }
    return WebUtil.getWebAppURL(request, redirect);
  }

  public void submit() throws ServletException, IOException {
    HttpServletResponse response = getResponse();
    HttpServletRequest request = getRequest();

    // encodeRedirectURL lets the servlet container add session tracking to the URL when cookies
    // are not in use.
    response.sendRedirect(response.encodeRedirectURL(getDefaultRedirectURL(request)));
  }

}
