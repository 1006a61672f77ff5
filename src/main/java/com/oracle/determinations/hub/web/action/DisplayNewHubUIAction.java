/*
 * Hands the request and response to OPAHubUI.handleHubUI when submitted; the init override only
 * calls the base Action init, so it sets up nothing of its own.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.web.OPAHubUI;
import com.oracle.determinations.hub.web.TemplateEngine;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DisplayNewHubUIAction extends Action
{
  @Override
  public void init(HttpServletRequest req, HttpServletResponse resp, TemplateEngine engine) throws ServletException, IOException
  {
    super.init(req, resp, engine);
  }

  @Override
  public void submit() throws ServletException, IOException
  {
    OPAHubUI.handleHubUI(getRequest(), getResponse());
  }
}
