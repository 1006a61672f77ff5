/*
 * Serves the OPM login landing page by making sure the request has an authentication token,
 * choosing a token for the page and rendering a Velocity template with it. The locale from the
 * request is applied first. Then the session's authentication token is read. If there is none and
 * identity management is EXTERNAL_APP_SERVER, a token is built from the external identity;
 * otherwise the request fails. A session OAuth access token is preferred over a newly issued user
 * token. The deployment size limit and, when present, an installer download path also go to the
 * template.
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

public class DisplayOPMLoginAction extends Action{
    private static final Logger log = LogManager.getLogger(DisplayOPMLoginAction.class);
    /**
     * Velocity template rendered as the last step of submit, after the context is fully built.
     */
    private static final String HTTP_AUTH_LANDING_PAGE = "hub/templates/opm_login.vm";

    public static final String URI_MATCH = "opm_login";

	@Override
    public void submit() throws ServletException, IOException {
		log.debug("DisplayOPMLoginAction called");
		try {

            HttpServletRequest request = getRequest();
            HttpServletResponse response = getResponse();

            Locale locale = WebUtil.getInitialLocaleFromRequest(request);

            // Only a locale found in the request is applied; a null leaves whatever locale is
            // already in effect.
            if (locale != null) {
                WebUtil.setLocale(request, response, locale);
            }

            AuthenticationToken auth = WebUtil.getAuthenticationToken(request);

            // External identity is consulted only when the session carries no token, and only in
            // EXTERNAL_APP_SERVER mode; every other mode leaves auth null and falls through to the
            // throw below.
            if (auth == null) {
                IdentityManagement im = ServiceLocator.getInstance().getIdentityManagementService().getIdentityManagement();

                switch (im) {
                    case EXTERNAL_APP_SERVER:
                        auth = WeblogicWebUtil.createTokenFromExternalIdentity(request, response);
                        break;
                    default:
                        break;
                }

                // Failing here guarantees auth is non-null for the getUserName call in the else
                // branch further down.
                if (auth == null) {
                    log.error("No authentication token found");
                    throw new ServletException("No authentication token found");
                }
            }

			String token;
            boolean binarySecToken = false;

			OAuthTokenSessionWrapper tokenWrapper = WebUtil.getOAuthAccessTokenFromSession(request);

			// A session OAuth access token wins over issuing a new one, and binarySecToken tells
			// the template which kind of token it received.
			if(tokenWrapper != null){

				binarySecToken = true;
			    token = tokenWrapper.token;

			} else {


	            String userName = auth.getUserName();

	            // A new user token is issued on every display of the page when no session OAuth
	            // token exists.
	            token = ServiceLocator.getInstance().getSecurityTokenService().issueUserToken(userName).getTokenValue();

			}

            VelocityContext context = getTemplateEngine().initContext(request);

            context.put("binarySecToken", binarySecToken);
            context.put("token", token);

            ConfigPropertyService propService = ServiceLocator.getInstance().getConfigPropertyService();
            int deploymentMaxSize = propService._getDeploymentMaxSize();
            context.put("deployment-max-size", deploymentMaxSize);

            String opmDownloadPath = "/auth/install/Oracle_Policy_Modeling_19A.exe";
            // The path is put in the context only when the resource exists in the servlet context,
            // so otherwise the template sees no "opm-download-path" key at all.
            if(OPAHubResourceServlet.resourceExists(request.getSession().getServletContext(), opmDownloadPath)){
                context.put("opm-download-path", opmDownloadPath);
            }

            // Response status is set before evaluate starts writing the body.
            WebUtil.setWebResponseOK(request, response);

            getTemplateEngine().evaluate(HTTP_AUTH_LANDING_PAGE, context, response);
		} catch(HubRuntimeException e){
			log.error("Error generating security token", e);
			throw new ServletException("Error generating security token", e);
		}

    }

}
