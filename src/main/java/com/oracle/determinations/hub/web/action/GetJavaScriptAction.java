/*
 * Renders the JavaScript template named at construction, using a context initialised from the
 * request. It sends the result with an OK status and the application/javascript content type.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.util.WebUtil;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.velocity.VelocityContext;

/**
 * Handles JavaScript requests
 *
 */

public class GetJavaScriptAction extends Action
{
	/* Variables */
	
	private final String pageTemplate;
	
	/* Constructors */
	
	public GetJavaScriptAction(String pageTemplate)
	{
		this.pageTemplate = pageTemplate;
	}
	
	/* Implementation of inherited abstract method */
	
	@Override
	public void submit() throws ServletException, IOException 
	{
		VelocityContext context = getTemplateEngine().initContext(getRequest());

		// Status and content type are set before evaluate writes the script body.
		WebUtil.setWebResponseOK(getResponse());
		getResponse().setContentType("application/javascript");
		getTemplateEngine().evaluate(pageTemplate, context, getResponse());
	}

}
