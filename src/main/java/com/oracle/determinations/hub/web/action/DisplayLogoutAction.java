/*
 * Renders the logout page without any login or permission check, marking the response OK and
 * passing the template a login URL built from the request.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.util.WebUtil;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.velocity.VelocityContext;

public class DisplayLogoutAction extends Action {

    private static final String pageTemplate = "hub/templates/logout.vm";

    @Override
    public void submit() throws ServletException, IOException {
        WebUtil.setWebResponseOK(getResponse());
        VelocityContext context = getTemplateEngine().initContext(getRequest());
        context.put("loginURL", WebUtil.getLoginURI(getRequest(), false, false));
        getTemplateEngine().evaluate(pageTemplate, context,getResponse());
    }
}
