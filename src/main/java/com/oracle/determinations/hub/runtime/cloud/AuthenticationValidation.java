/*
 * Checks an HTTP request's Authorization header and throws a REST exception unless the caller
 * holds a named role. verifyRequestRole splits the header into a scheme and credentials. Bearer
 * tokens go through getAuthorizedUserFromSecurityToken, which tries the internal token service
 * first and falls back to an OAuth validator when identity management is EXTERNAL_IDCS. Basic
 * credentials are decoded and checked against the user service. Both paths end in
 * verifyAuthenticationEntityRole. updateIdentityManagement swaps the mode and the validator, which
 * are volatile so request threads see the change.
 */
package com.oracle.determinations.hub.runtime.cloud;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.LoginFailedException;
import com.oracle.determinations.hub.exception.LoginTokenExpiredException;
import com.oracle.determinations.hub.idcs.InvalidTokenException;
import com.oracle.determinations.hub.idcs.OAuthTokenValidator;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.IdentityManagement;
import com.oracle.determinations.hub.model.Role;
import com.oracle.determinations.hub.service.SecurityTokenService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.InvalidBase64DataException;
import com.oracle.determinations.web.rest.ex.RESTException;
import com.oracle.determinations.web.rest.ex.RESTForbiddenException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;
import com.oracle.determinations.web.rest.ex.RESTUnauthorizedException;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthenticationValidation {

	private static final Logger LOGGER  = LogManager.getLogger(AuthenticationValidation.class);

	/**
	 * Both services are looked up once, when the instance is constructed, and reused for every
	 * request.
	 */
	private final UserService userService = ServiceLocator.getInstance().getUserService();
	private final SecurityTokenService tokenService = ServiceLocator.getInstance().getSecurityTokenService();

    /**
     * Package-private and starts as INTERNAL, so until updateIdentityManagement is called, only
     * internal tokens are accepted.
     */
    volatile IdentityManagement identityManagement = IdentityManagement.INTERNAL;
	/**
	 * Non-null only after a switch to EXTERNAL_IDCS. getAuthorizedUserFromSecurityToken copies it
	 * into a local, so a concurrent update cannot change it partway through a check.
	 */
	private volatile OAuthTokenValidator tokenValidator;

	/**
	 * Updates the identity mangagement service used to verify bearer tokens
	 * Should be called when the identity mangagement settings are changed
	 *
	 * @param identityManagement
	 */
	public void updateIdentityManagement(IdentityManagement identityManagement) {
		try {
			// The validator is fetched before the mode is assigned. If fetching throws, the old
			// mode and the old validator both stay in place and the failure is only logged.
			if (identityManagement == IdentityManagement.EXTERNAL_IDCS)
				tokenValidator = ServiceLocator.getInstance().getIdentityManagementService().getIDCSConnection().getTokenValidator();
			else
				tokenValidator = null;
			this.identityManagement = identityManagement;
		} catch (HubRuntimeException ex) {
			LOGGER.error("Error updating identity management in AuthenticationValidator", ex);
		}
	}

	/**
	 * Checks authentication header from http and will throw an exception if user is not permitted for the requested role
	 * using either bearer token or basic authentication with apikey and secret
	 *
	 * @param request
	 * @param roleName
	 * @throws RESTException
	 */
	public void verifyRequestRole(HttpServletRequest request, String roleName) {

		String authorization = request.getHeader("Authorization");

		if (authorization == null)
			throw new RESTUnauthorizedException("Missing authorization", RESTUnauthorizedException.UnauthorizedReason.NoToken);

		// Splitting on spaces gives the scheme first, then the credentials: 'Bearer abc' yields
		// 'Bearer' and 'abc'. An empty or all-space header yields no tokens and is rejected as
		// NoToken.
		StringTokenizer authTokenizer = new StringTokenizer(authorization, " ");
		if (!authTokenizer.hasMoreTokens()) {
			throw new RESTUnauthorizedException("Missing bearer token or Basic authentication", RESTUnauthorizedException.UnauthorizedReason.NoToken);
		}
		String authHeader = authTokenizer.nextToken();
		    // The scheme match is case-sensitive, so 'bearer' or 'basic' falls to the default
		    // branch and is reported as unsupported.
		    switch (authHeader) {
    		    case "Bearer":
			if (!authTokenizer.hasMoreTokens()) {
			    throw new RESTUnauthorizedException("Missing bearer token or Basic authentication", RESTUnauthorizedException.UnauthorizedReason.NoToken);
			}
            		    // The token is taken from the raw header after its first seven characters,
            		    // the length of 'Bearer' plus one space; for 'Bearer abc' this gives
            		    // 'abc'.
            		    String token = authorization.substring(7);
    		    	verifySecurityTokenRole(token, roleName);
    		    	return;
    		    case "Basic":
			if (!authTokenizer.hasMoreTokens()) {
			    throw new RESTUnauthorizedException("Could not determine Authorization details: credentials missing", RESTUnauthorizedException.UnauthorizedReason.BasicAuthFailed);
			}
			String clientIdSecret;
			try {
			    // Only the next space-separated token is decoded. Its bytes are read as UTF-8 text
			    // expected in the form clientId:secret.
			    clientIdSecret = new String(Base64.decode(authTokenizer.nextToken()), "UTF-8");
			} catch (UnsupportedEncodingException e) {
			    throw new RESTUnauthorizedException("Could not determine Authorization details: " + e.getMessage(), RESTUnauthorizedException.UnauthorizedReason.BasicAuthFailed);
			} catch (InvalidBase64DataException e) {
			    throw new RESTUnauthorizedException("Could not determine Authorization details: credentials not encoded correctly", RESTUnauthorizedException.UnauthorizedReason.BasicAuthFailed);
			}
			// The split is at the first colon, so the secret may itself contain colons: 'app:s:1'
			// gives id 'app' and secret 's:1'. An index of 0 (empty id) or -1 (no colon) is
			// rejected as incomplete.
			int delimIdx = clientIdSecret.indexOf(":");
			if (delimIdx > 0) {
			    String clientId = clientIdSecret.substring(0, delimIdx);
			    String clientSecret = clientIdSecret.substring(delimIdx + 1);
			    try {
				AuthenticationEntity entity = userService.authenticateAndGetClient(clientId, clientSecret);
				verifyAuthenticationEntityRole(entity, roleName);
				return;
			    } catch (LoginFailedException ex) {
				throw new RESTUnauthorizedException("Access denied as login failed", RESTUnauthorizedException.UnauthorizedReason.BasicAuthFailed);
			    } catch (HubRuntimeException ex) {
				LOGGER.error("Error validating login for AuthenticationValidation", ex);
				throw new RESTUnauthorizedException("Access denied as login failed", RESTUnauthorizedException.UnauthorizedReason.BasicAuthFailed);
			    }
			} else {
			    throw new RESTUnauthorizedException("Could not determine Authorization details: credentials not complete", RESTUnauthorizedException.UnauthorizedReason.BasicAuthFailed);
			}
    		    default:
    		    	throw new RESTUnauthorizedException("Unsupported authorization", RESTUnauthorizedException.UnauthorizedReason.NoToken);
		    }
    		}

	/**
	 * Checks if this user has the requested role and throw an exception if not
	 *
	 * @param client
	 * @param roleName
	 * @throws RESTException
	 */
	private void verifyAuthenticationEntityRole(AuthenticationEntity client, String roleName) {
		// A missing role raises the forbidden exception rather than the unauthorized one, since
		// the caller has already been identified. The role is reported by its display text.
		if (!client.getPermissions().hasRole(roleName)) {
			LOGGER.debug("Access denied as API is restricted to users with '" + Role.getDisplayText(roleName) + "' role.");
			throw new  RESTForbiddenException("API Client '" + client.getIdentifier() + "' does not have '" + Role.getDisplayText(roleName)+"' permission.");
		}
	}

	/**
	 * Checks a security token for a required role and will throw an exception if user is not permitted for the requested role
	 *
	 * @param securityToken
	 * @param roleName
	 * @throws RESTException
	 */
	public void verifySecurityTokenRole(String securityToken, String roleName) {
		// Any failure to resolve the token is thrown here, before the role is ever checked.
		AuthenticationEntity client = getAuthorizedUserFromSecurityToken(securityToken);
		verifyAuthenticationEntityRole(client, roleName);
	}

	/**
	 * Validates the passed token and returns the client that the token is verified for.
	 * If the passed token is not valid from the internal Hub security an attempt will be made
	 * to use external idcs
	 *
	 * @param securityToken
	 * @throws RESTException
	 */
	public AuthenticationEntity getAuthorizedUserFromSecurityToken(String securityToken) {
		try {
    		    // The internal token service is tried first. Only LoginTokenExpiredException from
    		    // it leads to the external fallback.
    		    return tokenService.verifyToken(securityToken);

		} catch (LoginTokenExpiredException e) {

			//internal token not valid, try idcs
		    	OAuthTokenValidator validator = tokenValidator;
		    	// The fallback needs both the EXTERNAL_IDCS mode and a validator. Without either,
		    	// control drops to the ExpiredToken rejection below.
		    	if (identityManagement == IdentityManagement.EXTERNAL_IDCS && validator != null) {
		    	    // Declared outside the try so the LoginFailedException message can name the
		    	    // subject that was found.
		    	    String identifier = null;
	            try {
	            	// The validated token's subject becomes the identifier used to load the entity
	            	// and record the login.
	            	identifier = validator.validateAccessToken(securityToken,true,"determinations-server").getSubject();
	            	AuthenticationEntity client = userService.getAuthEntityAndRecordLogin(identifier);
	            	return client;
	            } catch (InvalidTokenException e1) {
	    	    		throw new RESTUnauthorizedException("Bearer token is invalid", RESTUnauthorizedException.UnauthorizedReason.InvalidToken);
	    	    } catch (LoginFailedException e1) {
	    	    		throw new  RESTForbiddenException("Could not authorize API Client '" + identifier + "'");
	    	    } catch (HubRuntimeException e1) {
					LOGGER.error("error getting API Client", e1);
	    	        throw new RESTUnauthorizedException("Bearer token is invalid", RESTUnauthorizedException.UnauthorizedReason.ExpiredToken);
	    	    }
		    }

		    throw new RESTUnauthorizedException("Bearer token " + securityToken + " is invalid", RESTUnauthorizedException.UnauthorizedReason.ExpiredToken);
		} catch (RESTException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RESTInternalServerException("Unabled to validate bearer token: " + ex.getMessage());
		}
	}


}
