package com.oracle.determinations.util.authentication;

import com.oracle.determinations.util.configuration.DeploymentService;

/**
 * Checks the credentials that reach a runtime webapp.
 */
public interface RuntimeSecurityProvider
{
	AuthenticationResult authenticateCookie(String cookieValue, String deploymentIdentifier, DeploymentService service);

	AuthenticationResult authenticateBasic(String username, String password, String deploymentIdentifier, DeploymentService service);

	AuthenticationResult authenticateBearerToken(String securityToken, String deploymentIdentifier, DeploymentService service);

	/**
	 * @throws AuthenticationException when the client credentials are refused
	 */
	String generateBearerToken(String clientId, String clientSecret, DeploymentService service);

	void clearAuthenticationCache();
}
