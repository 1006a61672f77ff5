package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.TemplateEngine;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

/**
 * Action for displaying an error for slave sites when they are accessed using data services etc.
 */
public class DisplaySlaveSiteErrorAction extends Action
{
	
	/* Static Objects */
	
	private static final String pageTemplate = "hub/templates/slave_site_error.vm";

	/* Implementation of inherited abstract methods */
	
	@Override
	public void submit() throws ServletException, IOException
	{
		HttpServletRequest request = getRequest();
		HttpServletResponse response = getResponse();
		writeSlaveSiteError(request, response, getTemplateEngine());
	}
	
	/**
	 * Helper method to display the page that shows an error for slave sites when they are accessed using data services etc.
	 * @param request -- caller's Request 
	 * @param response -- caller's Response
	 * @param velocity -- for writing the response
	 */
	public static void writeSlaveSiteError(HttpServletRequest request,
					                       HttpServletResponse response,
						                   TemplateEngine velocity)
	{
		// The 410 Gone status tells the caller this site will not serve the request. The page
		// points the user to the master hub URL instead. The method is static so other code can
		// write the same page without an action instance.
		VelocityContext context = velocity.initContext(request);
		context.put("master-hub-url", ServiceLocator.getInstance().getMasterHubUrl());
		WebUtil.setWebResponse(response, HttpServletResponse.SC_GONE);
		
		velocity.evaluate(pageTemplate, context, response);
	}

}
