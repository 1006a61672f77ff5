/*
 * Decides, at construction, whether an incoming servlet request may proceed, and records a status,
 * an error and, on success, a wrapped request. Requests for the two chat actions, except OPTIONS
 * requests, must pass site configuration checks and carry a bearer token. The runtime security
 * provider checks that token against the deployment found from the URI's rulebase and namespace.
 * Every other request is accepted as OK. Callers read getStatus, then either use
 * getAuthenticatedRequest or call handleErrorResponse to write a JSON error body.
 */
package com.oracle.determinations.web.platform.servlet;

import com.oracle.determinations.interview.web.common.exceptions.error.HTTPResponseError;
import com.oracle.determinations.interview.web.common.resources.ClasspathResourceLoader;
import com.oracle.determinations.interview.web.common.templatingengine.local.VelocityTemplatingEngine;
import com.oracle.determinations.interview.web.v2_0.controller.responses.JSONResponse;
import com.oracle.determinations.interview.web.v2_0.json.JSONDataWriter;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.authentication.AuthenticationResult;
import com.oracle.determinations.util.authentication.AuthenticationStatus;
import com.oracle.determinations.util.authentication.RuntimeSecurityProvider;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.configuration.RuntimeActiveDeployment;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.json.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WDSecurityProvider {

	private final static Logger log = LogManager.getLogger(WDSecurityProvider.class);

	private final JSONObject defaultMessageProps;
	private final VelocityTemplatingEngine templateEngine;

	private final RuntimeConfigurationProvider configProvider;
	private final RuntimeSecurityProvider securityProvider;
	private final URI uri;
	private final HttpServletRequest request;

	/**
	 * Set only when the status ends up OK; it stays null otherwise.
	 */
	private WebDeterminationsServletRequest authenticatedRequest;
	private AuthenticationStatus status;
	/**
	 * Stays null when the status is OK; it is set on every failing path.
	 */
	private com.oracle.determinations.interview.engine.data.error.Error error;

	public WDSecurityProvider(RuntimeConfigurationProvider configProvider, URI uri,
			HttpServletRequest request) {
		this.configProvider = configProvider;
		this.securityProvider = configProvider.getSecurityProvider();
		this.uri = uri;
		this.request = request;

		ClasspathResourceLoader resourceLoader = new ClasspathResourceLoader(
				"owd/resources",
				"owd/templates",
				"owd/configuration");

		this.defaultMessageProps = resourceLoader.getDefaultMessageJSON();
		this.templateEngine = new VelocityTemplatingEngine(resourceLoader);

		// Authentication runs inside the constructor, so the getter values are settled once the
		// object exists.
		authenticate();
	}

	public WebDeterminationsServletRequest getAuthenticatedRequest() {
		return authenticatedRequest;
	}

	public AuthenticationStatus getStatus() {
		return status;
	}

	public com.oracle.determinations.interview.engine.data.error.Error getError() {
		return error;
	}

	/**
	 * Valid only after a failed authentication. The HTTP status code comes from the status, and an
	 * EXPIRED status also adds a WWW-Authenticate: Bearer header.
	 */
	public void handleErrorResponse(HttpServletResponse httpServletResponse) {
		if (status == AuthenticationStatus.OK) {
			throw new IllegalStateException("There is no authentication error");
		}
		JSONObject json = new JSONObject()
				.append("errors", JSONDataWriter.writeError(defaultMessageProps, false, error, templateEngine));
		JSONResponse response = new JSONResponse(json, status.getStatusCode());
		if (status == AuthenticationStatus.EXPIRED) {
			response.setHeader("WWW-Authenticate", "Bearer");
		}
		WebDeterminationsServlet.WebDeterminationsServletTenant.writeResponse(response, httpServletResponse);
	}

	private void authenticate() {
		String action = uri.getAction();
		// OPTIONS requests for chat actions skip every token check and are treated as OK, like
		// non-chat actions.
		boolean isOptionsRequest = "OPTIONS".equals(request.getMethod());
		if (isChatAction(action) && !isOptionsRequest) {
			validateChatRequest();
		} else {
			status = AuthenticationStatus.OK;
			authenticatedRequest = new WebDeterminationsServletRequest(request, uri);
		}
	}

	private boolean isChatAction(String action) {
		return action.equals("JSONChatStart")
				|| action.equals("JSONChatInvestigate");
	}

	/**
	 * The checks run in order and the first failure wins: sessions disabled (403), chat service
	 * off (403), missing or empty header (401), non-Bearer scheme (401), then an empty token
	 * (401). That failure's response code is mapped back to a status through fromCode.
	 */
	private void validateChatRequest() {
		HTTPResponseError e = null;
		String authorization = request.getHeader("Authorization");
		if (configProvider.getRuntimeConfiguration().isSessionsDisabled()) {
			e = new HTTPResponseError("Forbidden: runtime sessions are disabled on this site.", 403);
		} else if (!configProvider.getRuntimeConfiguration().isChatServiceEnabled()) {
			e = new HTTPResponseError("Forbidden: the Chat Service is not authorised on this site.", 403);
		} else if (authorization == null || authorization.length() == 0) {
			e = new HTTPResponseError("Unauthorized: Missing authorization.", 401);
		} else if (!authorization.startsWith("Bearer ")) {
			e = new HTTPResponseError("Unauthorized: Only bearer authorization supported.", 401);
		} else if (authorization.length() < 8) {
			e = new HTTPResponseError("Unauthorized: Bearer token missing.", 401);
		}
		if (e != null) {
			error = e;
			status = AuthenticationStatus.fromCode(e.getResponseCode());
		} else {
			// Reached only when every check passed, so the header is non-null and longer than the
			// prefix. For example, "Bearer abc" yields the token "abc".
			String token = authorization.substring(7);
			// This can be null when the URI has no rulebase or no deployment matches even after a
			// refresh. It is passed to the security provider unchanged.
			String deployId = getDeploymentId();
			AuthenticationResult authResult = securityProvider
					.authenticateBearerToken(token, deployId, DeploymentService.CHATSERVICE);
			// The provider's status is kept as the result on every branch below; the switch only
			// chooses the error message.
			status = authResult.getStatus();
			switch (authResult.getStatus()) {
			case OK:
				authenticatedRequest = new WebDeterminationsServletRequest(request, uri);
				break;
			case EXPIRED:
				error = new HTTPResponseError("Unauthorized: Bearer token invalid.", 401);
				break;
			case FORBIDDEN:
				error = new HTTPResponseError("Forbidden: API user does not have 'Chat Service' permission.", 403);
				break;
			// Any status other than OK, EXPIRED or FORBIDDEN is reported with a 500 error, but the
			// status field still holds the provider's value.
			default:
				error = new HTTPResponseError("Error: An error occurred authorizing this request.", 500);
				break;
			}
		}
	}

	private String getDeploymentId() {
		final String uriRulebase = uri.getRulebase();
		if (uriRulebase == null) {
			return null;
		}
		// refresh the configuration once if the deployment is not found
		for (int retry = 0; retry < 2; retry++) {
			RuntimeActiveDeployment d = configProvider.getDeployments().getDeployment(uriRulebase, uri.getNamespace());
			if (d != null) {
				return d.getIdentifier();
			}
			// The refresh happens only after the first miss, so there is at most one refresh per
			// call, and a second miss falls through to null.
			if (retry == 0) {
				configProvider.refresh();
			}
		}
		return null;
	}

}
