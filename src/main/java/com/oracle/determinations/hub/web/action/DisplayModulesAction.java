/*
 * Renders the modules page with the top menu focused on modules; submit performs no login or
 * permission check and adds nothing else to the Velocity context before evaluating the template.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.TemplateEngine;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.velocity.VelocityContext;

/**
 * Display the /modules page
 */
public class DisplayModulesAction extends Action {

    private static final String pageTemplate = "hub/templates/modules.vm";

    @Override
    public void submit() throws ServletException, IOException {
        getRequest();

        VelocityContext context = getTemplateEngine().initContext(getRequest());

        TemplateEngine.setTopMenuFocusModules(context);

        WebUtil.setWebResponseOK(getRequest(), getResponse());
        getTemplateEngine().evaluate(pageTemplate, context, getResponse());
    }

}
