/*
 * Renders the landing page for the policy modeling client after a login. It first applies any
 * locale found on the request. It then makes sure an authentication token exists, building one
 * from the app server's identity only in EXTERNAL_APP_SERVER mode. Next it picks the token to give
 * the page: an OAuth access token held in the session, or else a new user token from the security
 * token service. That token, the deployment size limit and an optional installer download path go
 * into a template context, which is then rendered.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.IdentityManagement;
import com.oracle.determinations.hub.model.OAuthTokenSessionWrapper;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.util.WeblogicWebUtil;
import com.oracle.determinations.hub.web.OPAHubResourceServlet;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.velocity.VelocityContext;

public class DisplayOPMLoginAction extends Action
{
	
	/* Static Objects */

	private static final Logger log = LogManager.getLogger(DisplayOPMLoginAction.class);


    private static final String HTTP_AUTH_LANDING_PAGE = "hub/templates/opm_login.vm";
	public static final String URI_MATCH = "opm_login";
    
    /* Implementation of inherited abstract methods */

	@Override
	public void submit() throws ServletException, IOException
	{
		log.debug("DisplayOPMLoginAction called");
		try {
			HttpServletRequest request = getRequest();
			HttpServletResponse response = getResponse();
	        // The locale comes from the request itself; when none can be derived, the response
	        // keeps its existing locale.
	        Locale locale = WebUtil.getInitialLocaleFromRequest(request);
			if (locale != null) {
				WebUtil.setLocale(request, response, locale);
			}
			AuthenticationToken auth = WebUtil.getAuthenticationToken(request);
			
			if (auth == null) {
		        IdentityManagement im = ServiceLocator.getInstance().getIdentityManagementService().getIdentityManagement();
		        // Only EXTERNAL_APP_SERVER mode tries to build a token here; every other mode
		        // leaves auth null, so the check below throws.
		        switch (im) {
		        case EXTERNAL_APP_SERVER:
		        	// User must have kept a valid session
		        	auth = WeblogicWebUtil.createTokenFromExternalIdentity(request, response);
		        	break;
		        default: {
		        	break;
		        }
		        }
		        // Throwing a ServletException here means the page is never rendered without an
		        // identity, even in EXTERNAL_APP_SERVER mode when no token could be built.
		        if (auth == null) {
		        	log.error("No authentication token found");
		        	throw new ServletException("No authentication token found");
		        }
			}
			
			// The template reads this flag to tell the two token kinds apart: true when the token
			// is the session's OAuth access token, false when a user token is issued below.
			boolean binarySecToken = false;
			OAuthTokenSessionWrapper tokenWrapper = WebUtil.getOAuthAccessTokenFromSession(request);
			String token;
			if (tokenWrapper != null) {
				binarySecToken = true;
				token = tokenWrapper.token;
			} else {
				// auth cannot be null here, because a null token caused a throw above.
				String userName = auth.getUserName();
				token = ServiceLocator.getInstance().getSecurityTokenService()
				                      .issueUserToken(userName)
				                      .getTokenValue();
			}
			VelocityContext context = getTemplateEngine().initContext(request);
			context.put("binarySecToken", binarySecToken);
			context.put("token", token);
			
			ConfigPropertyService propService = ServiceLocator.getInstance().getConfigPropertyService();
			int deploymentMaxSize = propService._getDeploymentMaxSize();
			// The template receives the limit under the hyphenated key "deployment-max-size".
			context.put("deployment-max-size", deploymentMaxSize);
			
			// The download path is put into the context only when the resource exists, so the
			// template sees no such key otherwise.
			if (OPAHubResourceServlet.resourceExists(request.getSession().getServletContext(),
													 "/auth/install/Oracle_Policy_Modeling_19D.exe"))
			{
				context.put("opm-download-path", "/auth/install/Oracle_Policy_Modeling_19D.exe");
			}
			// The OK status is set before evaluate writes the page body.
			WebUtil.setWebResponseOK(request, response);
			getTemplateEngine().evaluate(HTTP_AUTH_LANDING_PAGE, context, response);
		} catch (HubRuntimeException e) {
			log.error("Error generating security token", e);
			throw new ServletException("Error generating security token", e);
		}
	}

	
}
