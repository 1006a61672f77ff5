package com.oracle.determinations.hub.idcs;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.source.ImmutableJWKSet;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.oracle.determinations.hub.encoding.DecodingEncoder;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.restclient.authorization.RESTBasicAuthorization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Encapsulates the configuration outlined in the IDCS UI. Provides methods to
 * easily interact with IDCS over REST.
 */
public class IDCSConnection implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final Logger log = LogManager.getLogger(IDCSConnection.class);

    /** The body of the POST request for client credentials. */
    private static final String CLIENT_CREDENTIALS_TOKEN_BODY = "grant_type=client_credentials&scope=urn:opc:idm:__myscopes__";

    /** The body of the POST request for an authorization code token exchange. */
    private static final String    AUTH_CODE_TOKEN_BODY = "grant_type=authorization_code&redirect_uri={0}&code={1}";
    /** The body of the POST request for a refresh token. */
    private static final String     REFRESH_TOKEN_BODY = "grant_type=refresh_token&refresh_token={0}";

    // URIs to call to get information from the IDCS server
    private static final String TOKEN_URI = "/oauth2/v1/token";
    private static final String JWK_SIGNING_CERT_URI = "/admin/v1/SigningCert/jwk"; // For validating the signature of JWT tokens
    private static final String INTROSPECT_TOKEN_URI = "/oauth2/v1/introspect";
    private static final String IDCS_DISCOVERY_URI = "/.well-known/idcs-configuration";
    private static final String OPENID_DISCOVERY_URI = "/.well-known/openid-configuration";

    // IDCS application parameters.
    public final String idcsURL;

    private final String  clientId;
    private final String  clientSecretEncoded;
    private final String  logoutUrl;
    private final String  audience;
    private final String  redirectUri;
    private String  issuer;
    private String  openIdAudience;
    /**
     * The encoder is not serialised. After deserialisation, setEncoder must be called before any
     * call that needs the client secret, or getBasicAuth fails.
     */
    private transient DecodingEncoder encoder;

    /** Is the user enabled with this connection at login time? */
    private boolean authorized;

    /**
     * The validator is not serialised, so a deserialised connection reports isInitialised() false
     * until init() runs again.
     */
    private transient OAuthTokenValidator tokenValidator;

    /**
     * Keys match the ones the JSON constructor reads, and null fields are left out. Issuer,
     * openIdAudience and the authorized flag are not written, so a copy rebuilt from this JSON
     * needs init() again.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        if(idcsURL != null) {
            json.put("url", idcsURL);
        }
        if(clientId != null) {
            json.put("id", clientId);
        }
        if(clientSecretEncoded != null) {
            json.put("secret", clientSecretEncoded);
        }
        if(logoutUrl != null) {
            json.put("logout", logoutUrl);
        }
        if(redirectUri != null) {
            json.put("redirect", redirectUri);
        }
        if(audience != null) {
            json.put("audience", audience);
        }
        return json;
    }

    /**
     * "redirect" is not read back because the constructor derives it from the audience.
     */
    public IDCSConnection(JSONObject json, DecodingEncoder passwordEncoder) {
        this(
                json.getString("url"),
                json.getString("id"),
                json.getString("secret"),
                json.getString("audience"),
                json.getString("logout"),
                passwordEncoder
        );
    }

    public IDCSConnection(String idcsURl, String id, String secret, String aud, String logout, DecodingEncoder passwordEncoder) {
        // A secret can only be used for Basic auth if an encoder is present to decode it.
        assert secret == null || passwordEncoder != null;
        idcsURL = idcsURl;
        audience = aud;
        clientId = id;
        clientSecretEncoded = secret;
        // The redirect URI is joined to the audience with no separator, so the audience must end
        // with "/": an audience of "X/" gives "X/opa-hub/authenticate/idcs".
        redirectUri = audience + "opa-hub/authenticate/idcs";
        logoutUrl = logout;
        encoder = passwordEncoder;
    }
    /**
     * Synchronised with init() so callers never see the validator while init() is replacing it.
     */
    public synchronized boolean isInitialised() {
        return tokenValidator != null;
    }

    /**
     * Discovers the issuer from the OpenID configuration of the IDCS server and, if the client id, client secret
     * and audience are configured, sets up and initialises the token validator.
     *
     * @throws OAuthCallException : For when discovery fails or no issuer is returned
     * @throws ParseException : For when the validator could not be initialised.
     * @throws IOException : For when the IDCS server could not be contacted
     * @throws JSONException : For when discovery could not work properly.
     */
    public synchronized void init() throws OAuthCallException, ParseException, IOException, JSONException {
        if (idcsURL != null){
            JSONObject wkJson = openidDiscovery();
            issuer = wkJson.getString("issuer");
            // The OpenID login audience is taken to be the issuer itself.
            openIdAudience = issuer;
            // Both fields are assigned before this check, so when the exception is thrown they
            // hold the empty value and any existing validator is left in place.
            if (StringUtils.isEmpty(issuer)) {
                throw new OAuthCallException("No Issuer", "Issuer got from IDCS Discovery cannot be empty");
            }

            // This registers a validator only if required configurations exist in the system.
            if (clientId != null && clientSecretEncoded != null && audience != null) {
                tokenValidator = new OAuthAccessTokenValidatorJWT(this);
                tokenValidator.init();
            }
        }
    }

    public void setEncoder(DecodingEncoder passwordEncoder) {
        assert passwordEncoder != null;
        this.encoder = passwordEncoder;
    }

    public synchronized OAuthTokenValidator getTokenValidator() {
        return tokenValidator;
    }

    /**
     * This method will get the JWK processor from IDCS. It does this by requesting a client
     * credentials token, and using that token to request the JWK.
     */
    public ConfigurableJWTProcessor<SecurityContext> getJWKProcessor() throws OAuthCallException, IOException, ParseException {
        // The signing-cert endpoint needs a bearer token, so a client-credentials token is fetched
        // first.
        JSONObject json = getAccessTokenFromClientCredentials();
        String accessToken = json.getString("access_token");
        JWKSet jwk = getJWK(accessToken);
        JWKSource<SecurityContext> keySource = new ImmutableJWKSet(jwk);

        // The expected JWS algorithm of the access tokens
        JWSAlgorithm expectedJWSAlg = JWSAlgorithm.RS256;
        JWSKeySelector<SecurityContext> keySelector =
                new JWSVerificationKeySelector<>(expectedJWSAlg, keySource);
        
        ConfigurableJWTProcessor<SecurityContext> jwtProcessor =
                new DefaultJWTProcessor<>();

        jwtProcessor.setJWSKeySelector(keySelector);
        return jwtProcessor;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public String getUrl() {
        return idcsURL;
    }

    public String getAudience() {
        return audience;
    }

    public String getOpenIdAudience() { return openIdAudience; }

    public String getIssuer() { return issuer; }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecretEncoded() {
        return clientSecretEncoded;
    }

    public String getLogoutUrl() {
        return logoutUrl;
    }
    
    public String getRedirectUri() {
        return redirectUri;
    }

    public String getTokenUrl() {
        return idcsURL + TOKEN_URI;
    }

    /**
     * Gets an access token from IDCS using the client credentials grant.
     */
    private JSONObject getAccessTokenFromClientCredentials() throws OAuthCallException, IOException {
        return tokenRequest(idcsURL + TOKEN_URI, getBasicAuth(), CLIENT_CREDENTIALS_TOKEN_BODY);
    }

    /**
     * Gets the OPA Hub access token from IDCS using the password grant of the oauth2 protocol.
     */
    public JSONObject getAccessTokenFromPasswordGrant(String userName, String password, String... scopes)
            throws OAuthCallException, IOException {
        assert userName != null;
        assert password != null;

        StringBuilder bodyBuilder = new StringBuilder("grant_type=password")
                .append("&username=").append(WebUtil.urlParamEncode(userName))
                .append("&password=").append(WebUtil.urlParamEncode(password));
        String postBody;
        // With no scopes, no scope parameter is sent at all.
        if (scopes.length > 0) {
            bodyBuilder.append("&scope=");
            for (String s : scopes) {
                bodyBuilder.append(WebUtil.urlParamEncode(s));
                bodyBuilder.append("+");
            }
            // Each scope is followed by "+", a form-encoded space, and the last one is trimmed
            // here: scopes "a" and "b" give "&scope=a+b".
            postBody = bodyBuilder.substring(0, bodyBuilder.length() - 1);
        } else {
            postBody = bodyBuilder.toString();
        }

        return tokenRequest(idcsURL + TOKEN_URI, getBasicAuth(), postBody);
    }

    /**
     * Gets the OPA Hub access token from IDCS using the authorization code.
     */
    public JSONObject getAccessTokenFromCode(String code) throws OAuthCallException, IOException {
        assert code != null;

        String postBody = MessageFormat.format(AUTH_CODE_TOKEN_BODY, redirectUri, code);
        return tokenRequest(idcsURL + TOKEN_URI, getBasicAuth(), postBody);
    }

    /**
     * Gets the OPA Hub access token from IDCS using the refresh token.
     */
    public JSONObject getAccessTokenFromRefreshToken(String refresh) throws OAuthCallException, IOException {
        assert refresh != null;

        String postBody = MessageFormat.format(REFRESH_TOKEN_BODY, refresh);
        return tokenRequest(idcsURL + TOKEN_URI, getBasicAuth(), postBody);
    }

    /**
     * Gets the OPA Hub access token from IDCS using the POST parameters specified
     *
     * @return a JSONObject representing a response from the token request.
     */
    private static JSONObject tokenRequest(String tokenUrl, String basicAuth, String postBody) throws OAuthCallException, IOException {
        Map<String, String> headers = new HashMap<>(2);
        headers.put("Authorization", "Basic " + basicAuth);
        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        return call(tokenUrl, headers, "POST", true, true, postBody);
    }

    /**
     * Generic request that follows a standard pattern for all our IDCS calls.
     */
    private static JSONObject call(String idcsURL, Map<String, String> headers, String method, boolean doInput, boolean doOutput, String body)
            throws OAuthCallException, IOException {
        URL url = new URL(idcsURL);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setDoInput(doInput);
        conn.setDoOutput(doOutput);
        for (String headerName : headers.keySet()) {
            conn.setRequestProperty(headerName, headers.get(headerName));
        }

        // getOutputStream opens the connection, so the body is written before connect(), which
        // then does nothing more.
        if (doOutput){
            try (OutputStream out = conn.getOutputStream()) {
                if (body != null) {
                    out.write(body.getBytes());
                }
                out.flush();
            }
        }
        conn.connect();

        int responseCode = conn.getResponseCode();
        // Only 200 counts as success, so any other 2xx status goes down the error path. With
        // doInput false, the caller gets null.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            if (doInput) {
                JSONObject json = new JSONObject(StreamUtils.toUTF8String(conn.getInputStream()));
                return json;
            }
            return null;
        } else {
            log.error("Response = " + responseCode);
            InputStream error = conn.getErrorStream();
            if (error != null) {
                String errorBody = StreamUtils.toUTF8String(conn.getErrorStream());
                log.error("Response body: " + errorBody);
                // An OAuth error body becomes an OAuthCallException carrying the error code and
                // description. A body that does not parse as JSON falls through to the generic
                // IOException below.
                try {
                    JSONObject errorJson = new JSONObject(errorBody);
                    OAuthCallException ex = new OAuthCallException(
                            errorJson.getString("error"),
                            errorJson.getString("error_description")
                    );
                    throw ex;
                } catch (JSONException e) {//ignore, just throw non-rest exception below
                }
            } else {
                log.error("No response body");
            }

            // Reached when there is no error body or it is not JSON.
            throw new IOException("Error getting response");
        }
    }

    /**
     * Fetches the set of signing keys (JWK) from IDCS, used to validate the signature of JWT tokens.
     *
     * @param bearerToken Access Token
     * @return the parsed JWK set
     * @throws IOException
     * @throws ParseException
     */
    public JWKSet getJWK(String bearerToken) throws IOException, ParseException {
        JWKSet jwk = null;
        String authURL = idcsURL + JWK_SIGNING_CERT_URI;
        URL url = new URL(authURL);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoInput(true);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestMethod("GET");

        // Set auth headers
        conn.setRequestProperty("Authorization", "Bearer " + bearerToken);
        conn.connect();

        // The status is not checked. For an error status, getInputStream throws an IOException.
        jwk = JWKSet.parse(StreamUtils.toUTF8String(conn.getInputStream()));

        return jwk;
    }

    /**
     * Sends the access token to the IDCS introspection endpoint to get not before and expiry information (not after).
     *
     * @param token Access Token
     * @return the JSON response of the introspection call, or {@code null} if the call did not succeed
     * @throws IOException
     * @throws JSONException
     */
    public JSONObject getValidateAccessTokenResponse(String token) throws IOException, JSONException {
        URL url = new URL(idcsURL + INTROSPECT_TOKEN_URI);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);

        // Set auth headers (Use the client id, and secret)
        conn.setRequestProperty("Authorization", "Basic " + getBasicAuth());
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        // Set body content
        String postBody = "token=" + token;
        try (OutputStream out = conn.getOutputStream()) {
            out.write(postBody.getBytes());
            out.flush();
        }
        conn.connect();

        int responseCode = conn.getResponseCode();
        // On anything but 200 the error is only logged and null is returned, so callers must
        // handle null.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            JSONObject validateResponsejson = new JSONObject(StreamUtils.toUTF8String(conn.getInputStream()));
            return validateResponsejson;
        } else {
            log.error("Response = " + responseCode);
            InputStream error = conn.getErrorStream();
            if (error != null) {
                log.error("Response body:\n" + StreamUtils.toUTF8String(conn.getErrorStream()));
            } else {
                log.error("No response body");
            }
        }

        return null;
    }

    /**
     * Generates a URI for the UI to send the user too. The user will enter their credentials.
     * After the user has entered their credentials, they will be redirected to our endpoint, /authenticate/idcs.
     * The result parameter being a code to generate an access token to get user info.
     */
    public String getAuthorizeUrl(String nonce, String... scopes) {
        // "openid" is always the first scope and "offline_access" always the last, and null scopes
        // are skipped: scopes "a", null give "scope=openid+a+offline_access".
        StringBuilder uriB = new StringBuilder(idcsURL).append("/oauth2/v1/authorize?response_type=code&scope=openid");
        for (String scope : scopes) {
            if (scope != null) {
                uriB.append("+").append(WebUtil.urlParamEncode(scope));
            }
        }
        uriB.append("+").append(WebUtil.urlParamEncode("offline_access"));
        uriB.append("&client_id=").append(clientId)
                .append("&redirect_uri=").append(WebUtil.urlParamEncode(redirectUri));
        // When no nonce is given, the nonce parameter is left off.
        if (nonce != null) {
            uriB.append("&nonce=").append(nonce);
        }

        return uriB.toString();
    }

    // Methods for getting server config. Don't relate to the actual interactions between hub and IDCS.

    /**
     * Discover the .../.well-known/openid-configuration json, if possible.
     */
    public JSONObject openidDiscovery() throws OAuthCallException, MalformedURLException, UnknownHostException, IOException {
        assert idcsURL != null;

        // Get the discovery info
        HttpURLConnection conn;
        try {
            URL url = new URL(idcsURL + OPENID_DISCOVERY_URI);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
        } catch (Exception ex) {
            log.warn("openidDiscovery " + idcsURL + " failed - " + ex.getMessage());
            throw ex;
        }

        int responseCode = conn.getResponseCode();
        if(responseCode == HttpURLConnection.HTTP_OK) {
            JSONObject jsonResponse = new JSONObject(StreamUtils.toUTF8String(conn.getInputStream()));
            log.info(OPENID_DISCOVERY_URI + " response: " + jsonResponse);
            return jsonResponse;

        } else {
            log.warn("openidDiscovery " + idcsURL + " failed - http = " + responseCode);
            InputStream error = conn.getErrorStream();
            String errorMsg = "Error: Response " + responseCode;
            if (error != null) {
                errorMsg += ".  Response body:\n" + StreamUtils.toUTF8String(conn.getErrorStream());
            }

            // A non-200 discovery response is reported as an OAuthCallException, which init()
            // passes on to its caller.
            throw new OAuthCallException("Error contacting Auth Server", "Error calling '" + OPENID_DISCOVERY_URI + "'. Error was " + errorMsg);
        }
    }

    /**
     * Discover the .../.well-known/idcs-configuration json, if possible.
     */
    public JSONObject idcsDiscovery() throws IOException {

        // Get the discovery info
        URL url = new URL(idcsURL + IDCS_DISCOVERY_URI);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();

        int responseCode = conn.getResponseCode();
        if(responseCode == HttpURLConnection.HTTP_OK) {
            JSONObject jsonResponse = new JSONObject(StreamUtils.toUTF8String(conn.getInputStream()));
            log.info(IDCS_DISCOVERY_URI + " response: " + jsonResponse);
            return jsonResponse;
        } else {
            log.error("Response = " + responseCode);
            InputStream error = conn.getErrorStream();
            String errorMsg = "Error: Response " + responseCode;
            if (error != null) {
                errorMsg += ".  Response body:\n" + StreamUtils.toUTF8String(conn.getErrorStream());
            }

            // Unlike openidDiscovery, a failure here is a plain IOException.
            throw new IOException(errorMsg);
        }
    }

    /**
     * Returns a base 64 encoded string of the client id and the decoded client secret using the format;
     * {@code "clientId:clientSecret"}
     */
    private String getBasicAuth() throws IOException {
        try {
            return new RESTBasicAuthorization(clientId, encoder.decode(clientSecretEncoded)).asToken();
        } catch (HubEncodingException | HubIncorrectKeyEncodingException e) {
            throw new IOException("Error decoding client secret");
        }
    }

    /**
     * Attempt to call every component needed to use IDCS. This includes getting a client credential token,
     * using a client credential token to get the signing cert, and finally a validator as above.
     */
    public List<LocalizableMessage> testConnection(){

        List<LocalizableMessage> errors = new ArrayList<>(0);

        // Validate the contents
        if (StringUtils.isEmpty(idcsURL)){
            errors.add(new LocalizableMessage("IDP is required"));
        }
        if (StringUtils.isEmpty(clientId)){
            errors.add(new LocalizableMessage("Client id is required"));
        }
        if (StringUtils.isEmpty(clientSecretEncoded)) {
            errors.add(new LocalizableMessage("Client secret is required"));
        }
        if (StringUtils.isEmpty(openIdAudience)){
            errors.add(new LocalizableMessage("Audience for openid login is required"));
        }
        if (StringUtils.isEmpty(audience)) {
            errors.add(new LocalizableMessage("Audience is required"));
        }
        if (StringUtils.isEmpty(issuer)){
            errors.add(new LocalizableMessage("Issuer is required"));
        }
        if(StringUtils.isEmpty(redirectUri)) {
            errors.add(new LocalizableMessage("Redirect URL is required"));
        }
        if(errors.size() > 0) {
            return errors;
        }

        // A separate validator is built here, so testing never replaces the one returned by
        // getTokenValidator().
        OAuthTokenValidator v = new OAuthAccessTokenValidatorJWT(this);
        try {
            v.init();
        } catch (OAuthCallException | IOException | ParseException e) {
            log.error("Could not authenticate with IDP at " + idcsURL, e);
            errors.add(new LocalizableMessage("Could not authenticate with IDP at '{0}'", new Object[]{idcsURL}));
            return errors;
        }

        try {
            // The scope is the audience plus "opa-hub/api": audience "X/" requests scope
            // "X/opa-hub/api".
            JSONObject jResponse = tokenRequest(idcsURL + TOKEN_URI, getBasicAuth(), "grant_type=client_credentials&scope=" + audience + "opa-hub/api");
            String accessToken = jResponse.getString("access_token");
            v.validateAccessToken(accessToken, true);
        } catch (OAuthCallException e) {
            // The OAuth error code is matched by substring to choose the message shown to the
            // user.
            if (e.getError().contains("invalid_scope") || e.getError().contains("unauthorized_client")) {
                errors.add(new LocalizableMessage("Audience was incorrect for this OIDC Client"));
            } else if (e.getError().contains("invalid_request")) {
                errors.add(new LocalizableMessage("Client Id or Client Secret was incorrect"));
            } else {
                errors.add(new LocalizableMessage("IDCS Call did not succeed: {0}", new Object[]{e.getMessage()}));
            }
        } catch (IOException e) {
            log.error("Could not authenticate with IDP at " + idcsURL, e);
            errors.add(new LocalizableMessage(("Could not authenticate with IDP at '{0}'"), new Object[]{idcsURL}));
        }

        return errors;
    }

    public String getLogoutUrl(String idToken, String postLogout) {
        // Only the post-logout URI is URL-encoded here.
        return idcsURL + "/oauth2/v1/userlogout" + "?post_logout_redirect_uri=" + WebUtil.urlParamEncode(postLogout)
                + "&id_token_hint=" + idToken;
    }
}
