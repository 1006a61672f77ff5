package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * Action to set up, capture (from EC), check on, and clear tokens used to map
 * EC credentials to a given user's sessions.
 * </p>
 */
public final class JsonEcLoginToken extends JsonAction {

/**
 * Token state: credentials have been captured for the token.
 */
public static final String CAPTURED = "captured";

/**
 * Token state: the token is valid but no credentials have been captured yet.
 */
protected static final String UNCAPTURED = "uncaptured";

/**
 * Token state: the token is unknown or has been removed.
 * 
 * @see #hasToken(String)
 */
protected static final String MISSING = "missing";

/**
 * Token state: the token is known but has expired.
 * 
 * @see #getTokenExpiry(String)
 */
protected static final String EXPIRED = "expired";

/**
 * JSON key for the identifier of the Engagement Cloud application making model
 * REST requests.
 * 
 * @see #getCredentials(String, AuthenticationToken)
 */
public static final String EC_ID = "ecId";

/**
 * JSON key for the secret of the Engagement Cloud application making model REST
 * requests.
 * 
 * @see #getCredentials(String, AuthenticationToken)
 */
public static final String EC_SECRET = "ecSecret";

/**
 * Correct URI to match to invoke this servlet.
 */
public static final String URI = "/ec-login-token";
private static final Logger log = LogManager.getLogger(JsonEcLoginToken.class);

private final Audit audit = new Audit(
		"Set up token to receive engagement authentication details",
		"Could not set up token to receive engagement authentication details",
		AuditObjectType.EC_LOGIN_TOKEN, AuditOperation.CREATE);
/**
 * Token lifetime: 5 minutes.
 */
private static final int EXPIRY_MS = 300000;
/**
 * map of tokens to when they expire
 */
private static Map<String, Long> tokenExpiry = new ConcurrentHashMap<String, Long>();
/**
 * map of tokens to EC credentials
 */
private static Map<String, JSONObject> credentials = new ConcurrentHashMap<String, JSONObject>();

/**
 * Constructor
 */
public JsonEcLoginToken() {
    setAudit(audit);
}

/**
 * Main entry point for servlets - extending custom-coded actions must provide
 * code for this
 * 
 * @throws ServletException
 *             when error occurs
 * @throws IOException
 *             when error occurs
 */
@Override
public void submit() throws ServletException, IOException {
	final HttpServletResponse response = getResponse();
	AuthenticationToken auth = WebUtil.getAuthenticationToken(getRequest());
	audit.setAuthentication(auth);
	try {
		assertLoggedIn(auth);

		if (isJSONPost() && getRequestData().has("action")) {
			String action = getRequestData().getString("action");
			if (action.equals("create-token")) {
				/*
				 * Only generate a new token and return it.
				 */

				purgeTokens();
				String genToken = generateToken();

				try (final JSONWriter writer = JSONUtil
						.createJSONSuccessWriter(response)) {
					writer.object().key("token").object();
					writer.key("id").value(genToken);
					writer.key("expiryMs").value(EXPIRY_MS);
					writer.endObject().endObject();
					audit.setSuccess();
				}
				return;
			} else if (action.equals("check-capture")) {
				audit.overrideMessages("Checked on state of credential-capture",
						"Could not check on state of credential-capture",
						AuditObjectType.EC_LOGIN_TOKEN,
						AuditOperation.VALIDATE);

				if (getRequestData().has("token")) {
					String token = getRequestData().getString("token");
					String state;
					Long expiry = tokenExpiry.get(token);
					if (expiry != null) {
						if (expiry > System.currentTimeMillis()) {
							// still fresh!
							state = credentials.containsKey(token)
									? CAPTURED : UNCAPTURED;
							audit.setSuccess();
						} else {
							// this will be purged as soon as possible
							state = EXPIRED;
							audit.setFail("Token expired");
						}
					} else {
						// never seen it, or it's purged
						state = MISSING;
						audit.setFail("Token missing");
					}
					try (final JSONWriter writer = JSONUtil
							.createJSONSuccessWriter(response)) {
						writer.object().key("state").value(state).endObject();
					}
					return;
				} else {
					audit.setFail("Missing token from check-capture request");
					JSONUtil.writeJsonFault(response, "Missing token from "
							+ action + " request", JSONUtil.JSON_ERROR_CLIENT);
				}
				return;
			}
		}

		audit.overrideMessages("",
				"Unknown action requested of Engagement Cloud login token",
				AuditObjectType.EC_LOGIN_TOKEN, AuditOperation.NONE);
		audit.setFail();
		JSONUtil.writeJsonFault(response, "Unknown action requested",
				JSONUtil.JSON_ERROR_CLIENT);
	} catch (HubPermissionException e) {
		audit.setFail(e);
		handlePermissionsException(e);
	} catch (HubRuntimeException e) {
		audit.setFail(e);
		log.error("Error getting security token " + e.toString(), e);
		JSONUtil.writeJsonFault(response, e);
	} catch (Exception e) {
		audit.setFail(e);
		handleException(e);
	} finally {
		purgeTokens();
	}
}

protected static String generateToken() {
	// token id is just the UUID without the '-'s, but its expiry is set
	String genToken = UUID.randomUUID().toString().replaceAll("-", "");
	long expiry = System.currentTimeMillis() + EXPIRY_MS;
	tokenExpiry.put(genToken, expiry);
	return genToken;
}

/**
 * <p>
 * Adds EC credentials to the specified token.
 * </p>
 * <p>
 * No credentials are stored if the incoming token is not, at the time of the
 * call, in the token-expiry map.
 * </p>
 * 
 * @param token
 *            the session token to which the credentials should be added
 * @param appId
 *            the identifier string of an EC REST application
 * @param appSecret
 *            the password string of an EC REST application
 * @param authToken
 *            the user's authentication token, for auditing purposes
 */
protected static void addCredentials(final String token, final String appId,
		final String appSecret, final AuthenticationToken authToken) {
	final Audit staticAudit = new Audit("Captured credentials linked to Engagement login token",
			"Could not capture credentials linked to Engagement login token",
			AuditObjectType.EC_LOGIN_TOKEN, AuditOperation.UPDATE);
	staticAudit.setAuthentication(authToken);
	purgeTokens();
	if (tokenExpiry.containsKey(token)) {
		final JSONObject creds = new JSONObject();
		creds.put(EC_ID, appId);
		creds.put(EC_SECRET, appSecret);
		credentials.put(token, creds);
		staticAudit.setSuccess();
	} else {
		staticAudit.setFail("Token not found");
	}
	staticAudit.commit();
}

private static void purgeTokens() {
	HashSet<String> expiredTokens = new HashSet<String>(tokenExpiry.size());

	for (Map.Entry<String, Long> token : tokenExpiry.entrySet()) {
		if (token.getValue() < System.currentTimeMillis()) {
			expiredTokens.add(token.getKey());
		}
	}

	/*
	 * Also get rid of any credentials where their tokens (and corresponding
	 * expiry) has since been removed
	 */

	for (String credKey : credentials.keySet()) {
		if (!tokenExpiry.containsKey(credKey)) {
			expiredTokens.add(credKey);
		}
	}

	for (String token : expiredTokens) {
		tokenExpiry.remove(token);
		credentials.remove(token);
	}
}

/**
 * <p>
 * Returns the EC credentials, if any, that were captured for the specified
 * token, together with the token's state. The token is cleared afterwards.
 * </p>
 * 
 * @param token
 *            the session token whose credentials should be read
 * @param authToken
 *            the user's authentication token, for auditing purposes
 * @return a JSON object having the ecId and ecSecret keys set if credentials
 *         were found, and the state key set in all cases.
 */
public static JSONObject getCredentials(final String token, final AuthenticationToken authToken) {
	Audit staticAudit = new Audit("Read state of specified Engagement login token",
			"Could not read state of specified Engagement login token",
			AuditObjectType.EC_LOGIN_TOKEN, AuditOperation.READ);
	staticAudit.setAuthentication(authToken);
	JSONObject creds = null;
	String state;
	Long expiry = tokenExpiry.get(token);
	if (expiry != null) {
		if (expiry > System.currentTimeMillis()) {
			// valid!
			if (credentials.containsKey(token)) {
				creds = credentials.get(token);
				state = JsonEcLoginToken.CAPTURED;
			} else {
				state = JsonEcLoginToken.UNCAPTURED;
			}
		} else {
			// expired
			staticAudit.setFail("Token expired");
			state = JsonEcLoginToken.EXPIRED;
		}
	} else {
		staticAudit.setFail("Token missing");
		state = JsonEcLoginToken.MISSING;
	}
	if (!staticAudit.isFailure()) {
		staticAudit.setSuccess();
	}
	staticAudit.commit();
	clearToken(token, authToken);
	if (creds == null) {
		creds = new JSONObject();
	}
	creds.put("state", state);
	return creds;
}

/**
 * @param token
 *            the token to remove; if missing, nothing is removed for it
 * @param authToken
 *            the authentication token of the currently-logged in user.
 */
public static void clearToken(final String token,
		final AuthenticationToken authToken) {
	final Audit staticAudit = new Audit("Removed specified Engagement login token",
			"Could not remove specified Engagement login token",
			AuditObjectType.EC_LOGIN_TOKEN, AuditOperation.DELETE);
	staticAudit.setAuthentication(authToken);

	credentials.remove(token);
	tokenExpiry.remove(token);

	/*
	 * Also drop any other expired tokens to keep the size of these maps down
	 */

	purgeTokens();
	staticAudit.setSuccess();
	staticAudit.commit();
}

/**
 * <p>
 * To be called by code interacting with EC credentials to check that the
 * incoming token is known.
 * </p>
 * <p>
 * Unlike {@link #getCredentials(String,AuthenticationToken)}, this does not
 * clear the token.
 * </p>
 * 
 * @param token
 *            the token whose state to check
 * @return <code>true</code> if the token is held by this class, or false
 *         otherwise
 * @see #getCredentials(String, AuthenticationToken)
 */
public static boolean hasToken(final String token) {
	/*
	 * No audit: neither failure nor success is warranted as this is a straight
	 * passthrough.
	 */
	return tokenExpiry.containsKey(token);
}

/**
 * <p>
 * To be called by code interacting with EC credentials to check whether the
 * session will time out before an assumed token would.
 * </p>
 * 
 * @param token
 *            the token whose state to check
 * @return expiry timestamp as read from token's internal expiry
 * @see #getCredentials(String, AuthenticationToken)
 */
public static long getTokenExpiry(final String token) {
	/*
	 * No audit: neither failure nor success is warranted as this is a straight
	 * passthrough.
	 */
	Long expiry = tokenExpiry.get(token);
	return expiry != null ? expiry : 0L;
}
}
