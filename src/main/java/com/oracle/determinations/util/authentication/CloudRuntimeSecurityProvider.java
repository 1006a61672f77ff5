/*
 * Answers each security check by passing it to the backplane client the configuration provider
 * returns at that moment, so a client replaced or dropped later is seen on the next call. When
 * there is no client, the three authenticate methods return an ERROR result, token generation
 * throws, and cache clearing does nothing.
 */
package com.oracle.determinations.util.authentication;

import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.configuration.RuntimeBackplaneClient;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;

/**
 * Security provider of a runtime bound to a hub: every check goes to the provider's current
 * backplane client, which asks the hub (and caches its answers).
 */
public class CloudRuntimeSecurityProvider implements RuntimeSecurityProvider
{
	private final RuntimeConfigurationProvider configurationProvider;

	public CloudRuntimeSecurityProvider(RuntimeConfigurationProvider configurationProvider)
	{
		this.configurationProvider = configurationProvider;
	}

	/**
	 * Used only by generateBearerToken; the authenticate methods look the client up themselves so
	 * that a missing hub becomes a result rather than an exception.
	 */
	private RuntimeBackplaneClient client()
	{
		RuntimeBackplaneClient client = configurationProvider.getBackplaneClient();

		if (client == null)
		{
			throw new AuthenticationException("The runtime is not connected to a hub");
		}

		return client;
	}

	public AuthenticationResult authenticateCookie(String cookieValue, String deploymentIdentifier, DeploymentService service)
	{
		// Read once into a local so the null check and the call use the same client even if the
		// provider's client changes between them.
		RuntimeBackplaneClient client = configurationProvider.getBackplaneClient();
		return client == null ? new AuthenticationResult(AuthenticationStatus.ERROR)
				: client.authenticateCookie(cookieValue, deploymentIdentifier, service);
	}

	public AuthenticationResult authenticateBasic(String username, String password, String deploymentIdentifier, DeploymentService service)
	{
		RuntimeBackplaneClient client = configurationProvider.getBackplaneClient();
		return client == null ? new AuthenticationResult(AuthenticationStatus.ERROR)
				: client.authenticateBasic(username, password, deploymentIdentifier, service);
	}

	public AuthenticationResult authenticateBearerToken(String securityToken, String deploymentIdentifier, DeploymentService service)
	{
		RuntimeBackplaneClient client = configurationProvider.getBackplaneClient();
		return client == null ? new AuthenticationResult(AuthenticationStatus.ERROR)
				: client.authenticateBearerToken(securityToken, deploymentIdentifier, service);
	}

	public String generateBearerToken(String clientId, String clientSecret, DeploymentService service)
	{
		// A token has no status to report failure with, so a missing client surfaces as
		// AuthenticationException from client().
		return client().generateBearerToken(clientId, clientSecret, service);
	}

	public void clearAuthenticationCache()
	{
		RuntimeBackplaneClient client = configurationProvider.getBackplaneClient();

		// Without a client nothing is cleared and no exception is thrown, unlike
		// generateBearerToken.
		if (client != null)
		{
			client.clearAuthenticationCache();
		}
	}
}
