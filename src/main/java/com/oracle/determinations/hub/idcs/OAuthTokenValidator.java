package com.oracle.determinations.hub.idcs;

import java.io.IOException;
import java.text.ParseException;

/**
 * Checks OAuth tokens issued by the identity service.
 */
public interface OAuthTokenValidator {

	/** Loads the identity service's signing keys and settings. */
	void init() throws IOException, OAuthCallException, ParseException;

	/** Whether init may be called again (e.g. after the signing keys rotate). */
	boolean allowReinit();

	/**
	 * @return the access token, when it is valid, (optionally) for the hub's audience and with all
	 *         the scopes
	 */
	OAuthToken validateAccessToken(String accessTokenString, boolean checkAudience, String... scopes) throws InvalidTokenException;

	/**
	 * @return the identity token and the access token of an OpenID response, when both are valid
	 *         and the identity token carries the nonce
	 */
	OAuthToken[] validateOpenIdTokenResponse(String idTokenString, String accessTokenString, String nonce) throws InvalidTokenException;
}
