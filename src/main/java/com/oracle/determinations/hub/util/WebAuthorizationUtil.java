/*
 * Reads the hub's auth cookie, decodes it as an encrypted JWT through the encoder service's
 * JWEBuilder, rejects expired claims and turns the subject into an AuthenticationToken from the
 * user service. Claims and the resulting token are cached as request attributes, so later calls in
 * the same request reuse them. Reading with rollExpiration set reissues a cookie that is near
 * expiry; setAuthCookie issues the first one at login, and the claims' JWT ID serves as the CSRF
 * token.
 */
package com.oracle.determinations.hub.util;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jwt.JWTClaimsSet;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.web.util.WebUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebAuthorizationUtil {
	/**
	 * A rolled cookie gets a 30-minute lifetime and is reissued once fewer than 27 minutes remain,
	 * so an active user gets a new cookie at most about every 3 minutes.
	 */
	private static final int CLAIM_EXPIRY_ROLL_THRESHOLD = 1000 * 60 * 27; // 27 minutes in ms
	private static final int CLAIM_EXPIRY = 1000 * 60 * 30; // 30 minutes in ms

	private static final Logger log = LogManager.getLogger(WebAuthorizationUtil.class);

	public static final String JWE_CLAIM_IDTOKEN = "idtoken";
	public static final String AUTH_USER_REQUEST_ATTR = "opa.hub.authUser";

	public static final String AUTH_USER_COOKIE = "opa.hub.auth";

	public static final String JWT_CLAIMS_REQUEST_ATTR = "opa.hub.jwtClaims";

	public static final String CSRF_TOKEN_HEADER = "X-CSRF-Token";

	private WebAuthorizationUtil() {
	}

	public static AuthenticationTokenWrapper getAuthenticationTokenFromCookie(final HttpServletRequest request,
			final HttpServletResponse response) {

		return getAuthenticationTokenFromCookie(getAuthStringFromCookie(request), request, response);
	}

	public static AuthenticationTokenWrapper getAuthenticationTokenFromJWTClaims(final JWTClaimsSet claims)
			throws ParseException, HubPermissionException, HubRuntimeException {
		// A missing, disabled or locked user still gets a token, for an unknown external user,
		// rather than an exception; the idtoken claim is null when setAuthCookie was given none.
		String userId = claims.getSubject();
		String idtoken = claims.getStringClaim(JWE_CLAIM_IDTOKEN);
		AuthenticationEntity authEntity = ServiceLocator.getInstance().getUserService().getAuthEntity(userId,
				PermissionContext.getInternalSystemPermissionContext());
		AuthenticationToken auth;
		if (authEntity == null || !authEntity.isEnabled() || authEntity.isLocked()) {
			auth = AuthenticationToken.makeTokenForUnknownExternalAuthUser(userId);
		} else {
			auth = AuthenticationToken.makeTokenForExternalUser(authEntity, idtoken);
		}
		return new AuthenticationTokenWrapper(auth, claims);
	}

	public static AuthenticationTokenWrapper getAuthenticationTokenFromCookie(final String userCookieVal,
			final HttpServletRequest request, final HttpServletResponse response) {

		// Once a token is cached in the request it is returned as is, even for a different cookie
		// value. Decode or lookup failures are logged and give null, which is not cached, so the
		// next call tries again.
		AuthenticationTokenWrapper authToken = (AuthenticationTokenWrapper) request.getAttribute(AUTH_USER_REQUEST_ATTR);
		if (authToken == null) {
			try {
				final JWTClaimsSet claims = WebAuthorizationUtil.getJWTClaims(userCookieVal, request, response, true);
				if (claims != null) {
					authToken = WebAuthorizationUtil.getAuthenticationTokenFromJWTClaims(claims);
					request.setAttribute(WebAuthorizationUtil.AUTH_USER_REQUEST_ATTR, authToken);
				}
			} catch (JOSEException | ParseException e) {
				log.info("Bad auth cookie");
				if (log.isDebugEnabled()) {
					log.debug("Error parsing auth cookie", e);
				}
			} catch (HubRuntimeException | HubPermissionException e) {
				log.error("Error getting auth entity", e);
			}
		}
		return authToken;
	}

	public static JWTClaimsSet getJWTClaims(final HttpServletRequest request, final HttpServletResponse response,
			final boolean rollExpiration) throws HubRuntimeException, JOSEException, ParseException {
		return WebAuthorizationUtil.getJWTClaims(getAuthStringFromCookie(request), request, response, rollExpiration);
	}

	public static JWTClaimsSet getJWTClaims(final String userCookieVal, final HttpServletRequest request,
			final HttpServletResponse response, final boolean rollExpiration)
			throws HubRuntimeException, JOSEException, ParseException {
		// The cached claims are returned only when userCookieVal is null; a non-null value is
		// decoded and checked again on every call.
		JWTClaimsSet claims = (JWTClaimsSet) request.getAttribute(JWT_CLAIMS_REQUEST_ATTR);
		if (userCookieVal != null) {
			JWEBuilder jweBuilder = ServiceLocator.getInstance().getEncoderService().getJWEBuilder();
			claims = jweBuilder.getJWTClaims(userCookieVal);
			long expire = claims.getExpirationTime().getTime();
			long current = System.currentTimeMillis();
			if (expire > current) {
				// cache jwt claims
				request.setAttribute(JWT_CLAIMS_REQUEST_ATTR, claims);

				// roll cookie if first time being used since rolling
				if (rollExpiration && expire < (current + CLAIM_EXPIRY_ROLL_THRESHOLD)) {
					String authToken = jweBuilder.rollExpirationTime(claims,
							new Date(System.currentTimeMillis() + CLAIM_EXPIRY));
					WebUtil.setCookie(response, AUTH_USER_COOKIE, authToken,
							WebUtil.getAppPathFromOPAServlet(request), 0, true, request.isSecure());
				}

			} else {
				// expired
				claims = null;
			}
		}
		return claims;
	}
	
	/**
	 * Decodes and checks expiry only: no request caching and no rolling, so no request or response
	 * is needed.
	 */
	public static JWTClaimsSet getJWTClaims(final String userCookieVal)
			throws HubRuntimeException, JOSEException, ParseException {

		JWTClaimsSet claims = null;
		if (userCookieVal != null) {
			JWEBuilder jweBuilder = ServiceLocator.getInstance().getEncoderService().getJWEBuilder();
			claims = jweBuilder.getJWTClaims(userCookieVal);
			long expire = claims.getExpirationTime().getTime();
			long current = System.currentTimeMillis();
			if (expire <= current) {
				// expired
				claims = null;
			}
		}
		return claims;
	}

	public static String getAuthStringFromCookie(final HttpServletRequest request) {
		String userCookieVal;
		// The dedicated auth cookie takes precedence; the session cookie's value is used only when
		// it is absent and then goes through the same JWE decoding.
		userCookieVal = WebUtil.getCookieValue(request, AUTH_USER_COOKIE);
		if (userCookieVal == null) { // allow session based creds as well
			userCookieVal = WebUtil.getCookieValue(request, "JSESSIONID");
		}
		return userCookieVal;
	}

	public static void setAuthCookie(final HttpServletRequest request, final HttpServletResponse response,
			final String username, final String uuid, final String idtoken) throws HubRuntimeException {

		final String authPath = WebUtil.getAppPathFromOPAServlet(request);
		String iHubPath = WebUtil.getServerPath(request);

		// The map holds at most the idtoken claim and omits it when idtoken is null.
		HashMap<String, String> claims = new HashMap<>(1);
		if (idtoken != null) {
			claims.put(WebAuthorizationUtil.JWE_CLAIM_IDTOKEN, idtoken);
		}

		final String authToken = ServiceLocator.getInstance().getEncoderService().getJWEBuilder().makeJwe(username,
				uuid, iHubPath, claims);
		WebUtil.setCookie(response, AUTH_USER_COOKIE, authToken, authPath, 0, true, request.isSecure());
	}

	public static String getCSRFTokenFromAuthCookie(final HttpServletRequest request) throws HubRuntimeException {
		String csrfToken = null;
		try {
			// rollExpiration is false, so the null response is never written to; the token is null
			// when there is no cookie, it has expired or it cannot be parsed.
			final JWTClaimsSet claims = getJWTClaims(request, null, false);
			csrfToken = (claims != null ? claims.getJWTID() : null);
		} catch (JOSEException | ParseException e) {
			log.error("Error parsing jWT claims");
		}
		return csrfToken;
	}

}
