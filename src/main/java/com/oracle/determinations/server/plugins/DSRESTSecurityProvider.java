package com.oracle.determinations.server.plugins;

import com.oracle.determinations.util.plugins.DestroyablePlugin;

import javax.servlet.http.HttpServletRequest;

/**
 * REST services security provider interface.
 */
public interface DSRESTSecurityProvider extends DSPlugin, DestroyablePlugin
{
	/**
	 * Returns a new instance of the plug-in ready for use.
	 * @param initArgs The arguments used to initialize the provider.
	 * @return A new instance of the plug-in.
	 */
	public DSRESTSecurityProvider getInstance(DSRESTSecurityProviderInitArgs initArgs);
	
	/**
	 * Gets a value that indicates whether (true) or not false authorization is required.
	 * @param httpRequest The HTTP request.
	 * @return <code>true</code> if authorization is required and <code>false</code> otherwise.
	 */
	public boolean isAuthorizationRequired(HttpServletRequest httpRequest);
	
	/**
	 * Generates an authenticated security token based on a user name and password combination.
	 * @param userName The user name.
	 * @param password The password.
	 * @return The security token (if authenticated ) or <code>null</code> otherwise.
	 */
	public String generateAuthenticatedSecurityToken(final String userName, final String password);
	
	/**
	 * Gets the authorized user from a specific security token.
	 * @param token The token whose user is to be obtained.
	 * @return The user associated with the token (<code>null</code> if the token is invalid or has expired.)
	 */
	public String getAuthorizedUserFromSecurityToken(String token);
	
	/**
	 * @return The number of seconds after which a security token expires.
	 */
	public int getSecurityTokenExpirySeconds();
}
