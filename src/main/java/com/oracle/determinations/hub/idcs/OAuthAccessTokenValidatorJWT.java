/*
 * Validates JWT access tokens and OpenID Connect token responses. A JWT processor obtained from
 * the IDCS connection checks and parses each token string into a claims set, which is copied into
 * an OAuthToken; type, subject, issuer, audience, scope, nonce and time-window checks then run on
 * that object. init must run before any validation, because getClaims uses jwtProcessor directly.
 * A rejected JOSE check triggers one re-initialization and retry, limited by lastInitTime to once
 * per 30 seconds. Rejections surface as InvalidTokenException with a reason code.
 */
package com.oracle.determinations.hub.idcs;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.oracle.determinations.hub.idcs.InvalidTokenException.InvalidTokenReason;
import com.oracle.determinations.hub.idcs.OAuthToken.TokenType;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OAuthAccessTokenValidatorJWT implements OAuthTokenValidator {
	private static final Logger log = LogManager.getLogger(OAuthAccessTokenValidatorJWT.class);
	/**
	 * Milliseconds that must pass after the last init before allowReinit permits another reload;
	 * 30000 is 30 seconds.
	 */
	private static final long MIN_TIME_REFRESH = 30000;

	private ConfigurableJWTProcessor<SecurityContext> jwtProcessor;
	private IDCSConnection idcsConnection;
	/**
	 * Stays zero until init first runs, so allowReinit returns false before any initialization.
	 */
	private long lastInitTime = 0;

	public OAuthAccessTokenValidatorJWT(IDCSConnection connection) {
		this.idcsConnection = connection;
	}

	public void init() throws IOException, OAuthCallException, ParseException {
		log.info("(re)initializing JWT Access Token Validator");
		// The time is recorded before the processor is fetched, so the throttle window starts even
		// if getJWKProcessor throws.
		lastInitTime = System.currentTimeMillis();
		this.jwtProcessor = this.idcsConnection.getJWKProcessor();

	}

	public boolean allowReinit() {
		// Example: after an init at t=100000 ms, a call at t=125000 tests 100000 < 95000, which is
		// false, so no reload happens; at t=131000 it tests 100000 < 101000, which is true.
		return lastInitTime > 0 && lastInitTime < System.currentTimeMillis() - MIN_TIME_REFRESH;
	}

	/**
	 * Claims are returned only when processing yields a non-null set. A ParseException or
	 * JOSEException, a BadJOSEException while reinit is throttled, a failed retry or a null result
	 * all end in COULD_NOT_PARSE. Any other failure while reinitializing, such as an IOException
	 * or OAuthCallException from init, becomes ERROR_REINITIALISING_JWT.
	 */
	private JWTClaimsSet getClaims(String token) {
		SecurityContext ctx = null; // optional context parameter, can be <code>null</code>
		boolean parsed = false;
		JWTClaimsSet claimsSet = null;

		try {
			claimsSet = this.jwtProcessor.process(token, ctx);
			parsed = claimsSet != null;
		} catch (BadJOSEException e) {
			if (allowReinit()) {
				try {
					// try once again after reinitializing
					this.init();
					claimsSet = this.jwtProcessor.process(token, ctx);
					parsed = claimsSet != null;
				} catch (ParseException | BadJOSEException | JOSEException e1) {
					log.info("Could not parse access token after reinitizing");
				} catch (Exception e1) {
					log.error("Error reinitializing JWT", e1);
					throw new InvalidTokenException("Error Parsing Token",
							InvalidTokenException.InvalidTokenReason.ERROR_REINITIALISING_JWT, null);
				}
			}
		} catch (ParseException | JOSEException e) {
			log.info("Could not parse access token");
		}
		if (!parsed) {
			throw new InvalidTokenException("Could not Parse token", InvalidTokenException.InvalidTokenReason.COULD_NOT_PARSE, null);

		}
		return claimsSet;
	}

	/**
	 * Every listed scope must be in the token's scope set, and the first missing one is reported.
	 * An empty scope list passes.
	 */
	private void checkScopes(OAuthToken token, String... scopes) throws InvalidTokenException {
		for (String s : scopes) {
			if (!token.getScope().contains(s)) {
				throw new InvalidTokenException("Token did not have required scope " + s,
						InvalidTokenReason.SCOPE_MISSING, token);
			}
		}
	}
	
	/**
	 * A claim of the wrong JSON type makes getStringClaim throw ParseException, which both public
	 * validators convert to COULD_NOT_PARSE.
	 */
	private OAuthToken getTokenFromString(String tokenString) throws ParseException {
		JWTClaimsSet claims = getClaims(tokenString);
		// The tok_type claim decides the TokenType, which callers compare with ACCESS_TOKEN or
		// IDENTITY_TOKEN.
		TokenType type = OAuthToken.getTokenType(claims.getStringClaim("tok_type"));
		OAuthToken token = new OAuthToken(type, tokenString);
		token.setSubject(claims.getSubject());
		token.setExpiryDate(claims.getExpirationTime());
		token.setNotBeforeDate(claims.getNotBeforeTime());
		token.setAuthorizingParty(claims.getStringClaim("azp"));
		token.setIssuer(claims.getIssuer());
		token.setAudience(new HashSet<String>(claims.getAudience()));
		token.setNonce(claims.getStringClaim("nonce"));
		// The scope claim is one space-separated string, so "openid profile" becomes the set
		// {openid, profile}. When the claim is absent, setScope is not called.
		String tokenScope = (String) claims.getClaim("scope");
		if (tokenScope != null) {
			token.setScope(new HashSet<>(Arrays.asList(tokenScope.split(" "))));
		}
		return token;
	}

	/**
	 * Checks run in a fixed order (type, subject, issuer, optional audience, scopes, not-before,
	 * expiry), and the first failure is thrown. A token with no nbf or exp claim passes the
	 * matching time check.
	 */
	public OAuthToken validateAccessToken(String accessTokenString, boolean checkAudience, String... scopes) throws InvalidTokenException {

		try {
			OAuthToken token = getTokenFromString(accessTokenString);
			
			if (token.getTokenType() != TokenType.ACCESS_TOKEN) {
				throw new InvalidTokenException("Not an Access Token", InvalidTokenReason.UNEXPECTED_TOKEN_TYPE, token);
			}
	
			if (token.getSubject() == null) {
				throw new InvalidTokenException("No Subject found in accessToken", InvalidTokenReason.NO_SUBJECT, token);
			}
	
			// now check everything matches what we expect
			if (token.getIssuer() == null || !token.getIssuer().equals(this.idcsConnection.getIssuer())) {
				throw new InvalidTokenException("Issuer in id_token did not match", InvalidTokenReason.ISSUER_DID_NOT_MATCH,
						token);
			}
			if (checkAudience) {
				String audienceUri = this.idcsConnection.getAudience();
				if (!token.getAudience().contains(audienceUri)) {
					throw new InvalidTokenException("Token did not have required audience " + audienceUri,
							InvalidTokenReason.AUDIENCE_MISSING, token);
				}
			}
			checkScopes(token, scopes);
	
			// Both time checks compare against this one instant.
			Date now = Calendar.getInstance().getTime();
			if (token.getNotBeforeDate() != null && now.before(token.getNotBeforeDate())) {
				throw new InvalidTokenException("Token will only be valid after " + token.getNotBeforeDate(),
						InvalidTokenReason.NOT_VALID_YET, token);
			}
			// Date.before is strict, so a token whose expiry equals now is still accepted.
			if (token.getExpiryDate() != null && token.getExpiryDate().before(now)) {
				throw new InvalidTokenException("Token has expired. Expiry = " + token.getExpiryDate(),
						InvalidTokenReason.EXPIRED, token);
			}
	
			log.debug("accessToken is valid");
			return token;
		} catch (ParseException e) {
			log.error("error parsing token", e);
			throw new InvalidTokenException("Could not parse token", InvalidTokenException.InvalidTokenReason.COULD_NOT_PARSE, null);
		}

	}

	/**
	 * validate what we can about the id Token and token response
	 * 
	 * @return the id token followed by the access token
	 * @throws InvalidTokenException
	 */
	public OAuthToken[] validateOpenIdTokenResponse(String idTokenString, String accessTokenString, String nonce) throws InvalidTokenException {
		// Both strings are parsed before any check runs, so an unparsable access token fails even
		// when the id token is valid.
		try {
			OAuthToken idtoken = getTokenFromString(idTokenString);
			OAuthToken atToken = getTokenFromString(accessTokenString);

			if (idtoken.getTokenType() != TokenType.IDENTITY_TOKEN) {
				throw new InvalidTokenException("Not an Identity Token", InvalidTokenReason.UNEXPECTED_TOKEN_TYPE,
						idtoken);
			}

			// now check everything matches what we expect
			if (idtoken.getIssuer() == null || !idtoken.getIssuer().equals(this.idcsConnection.getIssuer())) {
				throw new InvalidTokenException("Issuer in id_token did not match",
						InvalidTokenException.InvalidTokenReason.ISSUER_DID_NOT_MATCH, idtoken);
			}
			if (idtoken.getAuthorizingParty() == null
					|| !idtoken.getAuthorizingParty().equals(this.idcsConnection.getClientId())) {
				throw new InvalidTokenException("Authorized party in id_token did not match",
						InvalidTokenException.InvalidTokenReason.AUTHORIZED_PARTY_DID_NOT_MATCH, idtoken);
			}
			String audienceUri = this.idcsConnection.getOpenIdAudience();
			if (!idtoken.getAudience().contains(audienceUri)) {
				throw new InvalidTokenException("Token did not have required audience " + audienceUri,
						InvalidTokenException.InvalidTokenReason.AUDIENCE_MISSING, idtoken);
			}

			// When there are several audiences, the authorized party must be one of them. For
			// example, aud {A, B} with azp C fails with AUDIENCE_MISSING.
			if (idtoken.getAudience().size() > 1) {
				if (idtoken.getAuthorizingParty() == null || !idtoken.getAudience().contains(idtoken.getAuthorizingParty())) {
					throw new InvalidTokenException("authorized party not present or is not in audience " + audienceUri,
							InvalidTokenException.InvalidTokenReason.AUDIENCE_MISSING, idtoken);
				}

			}

			// The nonce argument is dereferenced here, so a null nonce raises NullPointerException
			// rather than InvalidTokenException.
			if (!nonce.equals(idtoken.getNonce())) {
				throw new InvalidTokenException("Nonce in id token did not match",
						InvalidTokenException.InvalidTokenReason.NONCE_DID_NOT_MATCH, idtoken);

			}
			Date now = Calendar.getInstance().getTime();

			// Unlike validateAccessToken, this method rejects an access token with no expiry as
			// EXPIRED.
			if (atToken.getExpiryDate() == null || atToken.getExpiryDate().before(now)) {
				throw new InvalidTokenException("Access Token has expired. Expiry = " + atToken.getExpiryDate(),
						InvalidTokenReason.EXPIRED, atToken);
			}
			if (atToken.getNotBeforeDate() != null && now.before(atToken.getNotBeforeDate())) {
				throw new InvalidTokenException("Access Token will only be valid after" + atToken.getNotBeforeDate(),
						InvalidTokenReason.NOT_VALID_YET, atToken);
			}

			// check scopes
			checkScopes(atToken, "openid");
			// The order of the returned array is fixed: the id token at index 0, then the access
			// token.
			return new OAuthToken[] { idtoken, atToken };
		} catch (ParseException e) {
			log.error("error parsing token", e);
			throw new InvalidTokenException("Could not parse token", InvalidTokenException.InvalidTokenReason.COULD_NOT_PARSE, null);
		}

	}

}
