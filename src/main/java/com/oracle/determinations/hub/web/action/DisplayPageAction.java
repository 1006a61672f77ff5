package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.util.WebUtil;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.velocity.VelocityContext;

/**
 * Displays a page template that contains little or no content,
 * without loading any further user data.
 */
public class DisplayPageAction extends Action {
    /**
     * The template path is rendered as given, with only what initContext supplies in the context.
     */
    private final String pageTemplate;

    public DisplayPageAction(String pageTemplate) {
        this.pageTemplate = pageTemplate;
    }

    @Override
    public void submit() throws ServletException, IOException {
        VelocityContext context = getTemplateEngine().initContext(getRequest());
        WebUtil.setWebResponseOK(getResponse());

        getTemplateEngine().evaluate(pageTemplate, context, getResponse());
    }
}
