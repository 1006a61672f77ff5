/*
 * Serves a JSON REST API over HTTP: each request gets UTF-8 JSON and no-cache settings, CORS
 * headers when the origin is allowed, and a path split into decoded segments. A first segment of
 * "auth", or "auth" right after a version, goes to an OAuth handler. Any other request has its
 * Authorization header turned into an Authentication, is wrapped in a RESTRequest and is then
 * either answered with OPTIONS metadata or dispatched to the APIResource the subclass picks for
 * the servlet path. getLastModified repeats the same path and auth steps for GET and HEAD to ask
 * the API for a date. Subclasses supply origin policy, API lookup, token issuing and user lookup,
 * and AuthTokenDelegator passes these hooks to the OAuth handlers.
 */
package com.oracle.determinations.web.rest;

import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.InvalidBase64DataException;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.localization.Localizer;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.rest.RESTRequest.Method;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;
import com.oracle.determinations.web.rest.ex.RESTException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;
import com.oracle.determinations.web.rest.ex.RESTNotFoundException;
import com.oracle.determinations.web.rest.ex.RESTUnauthorizedException;
import com.oracle.determinations.web.util.WebUtil;
import com.w3c.encoding.URLUTF8Encoder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The HTTP-level servlet base class
 */
public abstract class RESTHttpServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger log = LogManager.getLogger(RESTHttpServlet.class);

    /**
     * parseAuthorization picks the type: OAuthBearer for a "Bearer" header, Basic for a "Basic"
     * header, Cookie when there is no header but a subclass finds an existing client id, and
     * Anonymous otherwise.
     */
    public static enum AuthType {
        OAuthBearer, Basic, Cookie, Anonymous
    }

    /**
     * Matched as the first path segment for the servlet-wide OAuth handler, or as the second
     * segment for a version-specific one.
     */
    protected static final String AUTH_URI = "auth";
    protected static final String ORIGIN = "Origin";
    protected static final String CORS_ALLOW_ORIGIN = "Access-Control-Allow-Origin";
    protected static final String CORS_ALLOW_METHODS = "Access-Control-Allow-Methods";
    protected static final String CORS_ALLOW_HEADERS = "Access-Control-Allow-Headers";

    /**
     * Read only when the real HTTP method is POST; see getRequestMethod.
     */
    private static final String METHOD_OVERRIDE = "X-HTTP-Method-Override";
    /**
     * Shared zero-length result for a root path.
     */
    private static final String[] EMPTY_URL_PATH = new String[0];
    /**
     * One shared instance serves every anonymous request because it carries no user id and no
     * token.
     */
    private static final Authentication ANONYMOUS_AUTH = new Authentication(null, null, AuthType.Anonymous);

    /**
     * Handles "/auth" requests; one handler per servlet instance.
     */
    private final OAuthRequestHandler oauthRequestHandler = new OAuthRequestHandlerV0();

    @SuppressWarnings("boxing")
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String pathInfo = null;
        // Resolved before the try block so the catch blocks can log it.
        Method method = getRequestMethod(req);
        // only dispatched requests get the CORS origin in the 'vary' header
        boolean varyOnOrigin = false;

        try {
            // set all encoding & content type info first before potential error
            // processing
            req.setCharacterEncoding("UTF-8");
            // Encoding and content type are set before any step that can fail, so error writers
            // below produce UTF-8 JSON too.
            resp.setCharacterEncoding("UTF-8");
            resp.setContentType("application/json");

            // disable caching for REST responses
            resp.setHeader("Cache-Control", "no-cache");

            String origin = req.getHeader(ORIGIN);
            // CORS headers are added only for a non-empty Origin that the subclass accepts, and
            // only if nothing has already set the allow-origin header, so the header is never
            // added twice.
            if (!StringUtils.isEmpty(origin) && isAllowedRequestOrigin(origin)
                    && !resp.containsHeader(CORS_ALLOW_ORIGIN)) {
                resp.addHeader(CORS_ALLOW_ORIGIN, origin);
                varyOnOrigin = true;
                resp.addHeader(CORS_ALLOW_HEADERS, "Content-Type, Authorization, If-Match, If-None-Match");
            }

            // The path is split into segments first, and splitURLPath decodes each segment
            // afterwards.
            pathInfo = WebUtil.getEncodedPathInfo(req);

            log.debug("Request " + method + " " + pathInfo);

            String[] url = splitURLPath(pathInfo);
            // For example, "/v1/cases" gives ["v1","cases"] and "v1" becomes the first segment,
            // while "/" gives no segments and an empty first segment.
            String firstPathComponent = (url.length > 0) ? url[0] : "";

            // Top-level token requests return before any RESTRequest exists, so no audit commit
            // runs for them.
            if (AUTH_URI.equals(firstPathComponent)) {
                this.oauthRequestHandler.handleAuthRequest(req, resp, method, new AuthTokenDelegator());
                return;
            }

            RESTRequest restRequest = null;
            try {
                String servletPath = req.getServletPath();
                APIResource api = getApiResource(servletPath);
                // The first segment is the API version; "latest" is mapped to the API's current
                // version when the RESTRequest is built.
                String apiVersion = firstPathComponent;

                // For example, "/v2/auth" looks up version "v2"; an unknown version or a version
                // without its own OAuth handler yields 404.
                if (url.length == 2 && AUTH_URI.equals(url[1])) {
                    VersionResource versionResource = api.getSubResourceInstance(apiVersion, null);
                    OAuthRequestHandler handler = versionResource == null ? null : versionResource
                            .getOAuthRequestHandler();
                    if (handler == null) {
                        throw new RESTNotFoundException();
                    }
                    handler.handleAuthRequest(req, resp, method, new AuthTokenDelegator());
                    return;
                }

                // Auth failures throw RESTUnauthorizedException, which the RESTException catch
                // below writes out.
                Authentication auth = parseAuthorization(req, method, pathInfo);
                restRequest = new RESTRequest(this, auth, api, req, resp, "latest".equals(apiVersion) ? api
                        .getLatestVersion() : apiVersion, method, url);

                // Anonymous OPTIONS requests are answered from resource descriptors without
                // dispatching, except for paths ending in swagger.json or metadata-catalog;
                // authenticated OPTIONS requests are dispatched like any other method.
                if (method == Method.OPTIONS && auth.getAuthType() == AuthType.Anonymous
                        && !pathInfo.endsWith("swagger.json") && !pathInfo.endsWith("metadata-catalog")) {
                    writeOptionsForResource(restRequest, api);
                } else {
                    // Only dispatched responses vary on Origin; OPTIONS answers built from
                    // descriptors do not.
                    if (varyOnOrigin) {
                        restRequest.addVaryHeader(ORIGIN);
                    }

                    api.dispatch(restRequest);
                }

                // Reached after either branch, so descriptor-built OPTIONS answers are committed
                // the same way as dispatched ones.
                restRequest.commit();

                log.debug("Success " + method + " " + pathInfo);
            } finally {
                // Runs on success and failure alike; restRequest is still null if API lookup or
                // auth parsing failed.
                RESTRequest.commitAudit(restRequest);
            }
        } catch (RESTInternalServerException ex) {
            // Server-side REST errors are logged at error level with the stack trace; other
            // RESTException types below are logged only at debug level.
            log.error("Fail " + method + " " + pathInfo, ex);
            ex.writeServletResponse(resp);
        } catch (RESTException ex) {
            log.debug("Fail " + method + " " + pathInfo, ex);
            ex.writeServletResponse(resp);
        } catch (Throwable t) {
            // Any other Throwable becomes a generic 500 whose message text is localized for the
            // request.
            log.error("ExFail " + method + " " + pathInfo, t);
            RESTException.writeJSONError(
                    resp,
                    500,
                    "HTTP://www.w3.org/Protocols/rfc2616/rfc2616-sec10.html#sec10.5.1",
                    "Internal Server Error",
                    localize(req, new LocalizableMessage("An unexpected error occurred while processing the request")),
                    null);
        }
    }

    /**
     * Overrides HttpServlet's conditional-GET hook, where -1 means no known date and the request
     * is served normally.
     */
    @SuppressWarnings("boxing")
    public long getLastModified(HttpServletRequest req) {
        Method method = getRequestMethod(req);

        // Only GET and HEAD can have a modification date; auth paths below also return -1.
        if (method != Method.GET && method != Method.HEAD) {
            return -1;
        }

        try {
            String pathInfo = WebUtil.getEncodedPathInfo(req);
            String[] url = splitURLPath(pathInfo);
            String firstPathComponent = (url.length > 0) ? url[0] : "";

            if (AUTH_URI.equals(firstPathComponent)) {
                return -1;
            }

            String servletPath = req.getServletPath();
            APIResource api = getApiResource(servletPath);
            String apiVersion = firstPathComponent;

            if (url.length == 2 && AUTH_URI.equals(url[1])) {
                return -1;
            }

            Authentication auth = parseAuthorization(req, method, pathInfo);
            // This RESTRequest is built without the response, since it is only used to ask for a
            // date.
            RESTRequest restRequest = new RESTRequest(this, auth, api, req, "latest".equals(apiVersion) ? api
                    .getLatestVersion() : apiVersion, method, url);
            Date result = api.dispatchLastModified(restRequest);
            // A non-null date is returned as epoch milliseconds.
            return result == null ? -1 : result.getTime();
        } catch (Exception ex) {
            // Any failure, including auth errors, is logged and treated as no known date so the
            // normal service path still runs.
            log.error("Can't figure out last modified time", ex);
            return -1;
        }
    }

    @SuppressWarnings("boxing")
    protected static Method getRequestMethod(HttpServletRequest req) {
        // POST may be replaced by the override header; every other method is used as received.
        Method method = Method.valueOf(Method.class, req.getMethod());

        if (method == Method.POST) {
            String methodOverride = req.getHeader(METHOD_OVERRIDE);

            if (methodOverride != null) {
                // Only these four exact, case-sensitive values are matched; "put" or any other
                // value leaves the method as POST.
                switch (methodOverride) {
                case "PUT":
                    method = Method.PUT;
                    break;

                case "PATCH":
                    method = Method.PATCH;
                    break;

                case "DELETE":
                    method = Method.DELETE;
                    break;

                case "OPTIONS":
                    method = Method.OPTIONS;
                    break;
                }

            }
        }

        return method;
    }

    /**
     * A leading slash is dropped, the rest is split on "/" and each segment is decoded.
     * String.split drops trailing empty segments, so "/v1/cases/" gives ["v1","cases"]. A path
     * that is empty, "/" or starts with "//" has an empty first segment and yields the shared
     * empty array.
     */
    public static String[] splitURLPath(String pathInfo) {
        if (pathInfo.startsWith("/")) {
            pathInfo = pathInfo.substring(1);
        }
        String[] url = pathInfo.split("/");

        for (int i = 0, j = url.length; i < j; i++) {
            url[i] = URLUTF8Encoder.decode(url[i]);
        }
        if (url.length > 0 && url[0].isEmpty()) {
            return EMPTY_URL_PATH;
        }
        return url;
    }

    /**
     * Walks descriptors along the URL, where part 0 is the version: no parts uses the API root
     * descriptor and one part uses the version descriptor. After that, a collection steps to its
     * item descriptor whatever the part's text is, and any other descriptor needs the part to name
     * a RESOURCE property. For example, "/v1/cases/42/notes" goes from version to "cases", then to
     * its item descriptor for "42", then to the "notes" sub-resource.
     */
    public static void writeOptionsForResource(RESTRequest restRequest, APIResource api) {
        int partCount = restRequest.getUrlPartCount();
        ResourceDescriptor desc = api.getResourceDescriptor();

        if (partCount > 0) {
            desc = restRequest.getVersionResource().getVersionResourceDescriptor();
        }

        if (partCount > 1) {
            for (int x = 1; x < partCount; ++x) {
                if (desc instanceof CollectionResourceDescriptor) {
                    desc = ((CollectionResourceDescriptor) desc).getCollectionItemDescriptor();
                } else {
                    String part = restRequest.getUrlPart(x);
                    Property prop = desc.getProperty(part);

                    if (prop == null) {
                        throw new RESTNotFoundException(restRequest.localize(new LocalizableMessage(
                                "There isn't a sub resource of '{0}' by that name.", new Object[] { desc.getUriName() })));
                    }

                    if (prop.getType() != Property.Type.RESOURCE) {
                        throw new RESTNotFoundException(restRequest.localize(new LocalizableMessage(
                                "'{0}' is a value property, not a sub-resource of '{1}'.", new Object[] { part,
                                        desc.getUriName() })));
                    }

                    desc = ((ResourceProperty) prop).getSubResourceDescriptor();
                }
            }
        }

        Resource.writeOptions(restRequest, desc);
    }

    /**
     * Uses the subclass's localizer when the servlet implements LocalizingRESTHttpServlet and
     * returns one for this request. Without a localizer, the raw message text is returned: as is
     * if it is already localized and formatted, otherwise formatted with its arguments.
     */
    public String localize(HttpServletRequest request, LocalizableMessage message) {
        Localizer localizer = null;

        if (this instanceof LocalizingRESTHttpServlet) {
            localizer = ((LocalizingRESTHttpServlet) this).getLocalizer(request);
        }

        if (localizer == null) {
            if (message.isLocalizedAndFormatted()) {
                return message.getMessageUnformatted();
            } else {
                return StringUtils.format(message.getMessageUnformatted(), message.getMessageArgs());
            }
        } else {
            return localizer.localize(message);
        }
    }

    /**
     * Decides whether CORS headers are added for a request's Origin value.
     */
    protected abstract boolean isAllowedRequestOrigin(String origin);

    protected abstract String getAuthURL(boolean secure, HttpServletRequest req);

    /**
     * Called on every request, and by getLastModified, with the request's servlet path.
     */
    protected abstract APIResource getApiResource(String requestServletPath);

    /**
     * Reached by OAuth handlers through AuthTokenDelegator.
     */
    protected abstract int getNewTokenExpirySeconds();

    /**
     * Used both for Basic authorization headers and, through the delegator, by OAuth handlers.
     */
    protected abstract String getClientCredentialAuthToken(String clientId, String clientSecret) throws RESTException;

    /**
     * The default rejects every refresh with a 400 Bad Request; subclasses override this to
     * support refresh tokens.
     */
    protected Object[] processRefreshToken(String token) {
        // refresh tokens are not supported by default
        throw new RESTBadRequestException("Unsupported grant_type");
    }

    /**
     * Immutable auth result: userId and token are both null for anonymous requests, and token is
     * null for Cookie auth.
     */
    public static class Authentication {
        private final String userId;
        private final String token;
        private final AuthType tokenType;

        public Authentication(String userId, String token, AuthType authType) {
            this.userId = userId;
            this.token = token;
            this.tokenType = authType;
        }

        public String getUserId() {
            return this.userId;
        }

        public String getToken() {
            return this.token;
        }

        public AuthType getAuthType() {
            return this.tokenType;
        }
    }

    /**
     * Each failure is a RESTUnauthorizedException whose reason is NoToken or BasicAuthFailed.
     */
    protected Authentication parseAuthorization(HttpServletRequest request, Method method, String pathInfo) {
        String authorization = request.getHeader("Authorization");

        if (authorization == null) {
            String clientId = getExistingAuthorizedClientId(request);

            if (clientId != null) {
                return new Authentication(clientId, null, AuthType.Cookie);
            }
            return ANONYMOUS_AUTH;
        }

        // A header of only spaces has no tokens and is rejected as a missing token.
        StringTokenizer authTokenizer = new StringTokenizer(authorization, " ");

        if (!authTokenizer.hasMoreTokens()) {
            throw new RESTUnauthorizedException(localize(request,
                    new LocalizableMessage("Missing bearer token or Basic authentication")),
                    RESTUnauthorizedException.UnauthorizedReason.NoToken);
        }
        String authHeader = authTokenizer.nextToken();

        switch (authHeader) {
        case "Bearer":
            if (!authTokenizer.hasMoreTokens()) {
                throw new RESTUnauthorizedException(localize(request,
                        new LocalizableMessage("Missing bearer token or Basic authentication")),
                        RESTUnauthorizedException.UnauthorizedReason.NoToken);
            }
            AuthType authType = AuthType.OAuthBearer;
            // Skips "Bearer" plus one space, so "Bearer abc" gives the token "abc".
            String token = authorization.substring(7);
            String clientId = getAuthorizedUserId(request, token);
            return new Authentication(clientId, token, authType);

        case "Basic":
            if (authTokenizer.hasMoreTokens()) {
                // authType, clientId and token were declared in the Bearer case; their scope
                // covers the whole switch, so they are assigned again here.
                authType = AuthType.Basic;
                String clientIdSecret;

                try {
                    clientIdSecret = new String(Base64.decode(authTokenizer.nextToken()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new RESTUnauthorizedException(localize(request, new LocalizableMessage(
                            "Could not determine Authorization details: {0}", new Object[] { e.getMessage() })),
                            RESTUnauthorizedException.UnauthorizedReason.BasicAuthFailed);
                } catch (InvalidBase64DataException e) {
                    throw new RESTUnauthorizedException(localize(request, new LocalizableMessage(
                            "Could not determine Authorization details: credentials not encoded correctly")),
                            RESTUnauthorizedException.UnauthorizedReason.BasicAuthFailed);
                }
                // The split is at the first colon, so a secret may contain colons: "app:s:x" gives
                // id "app" and secret "s:x", while ":secret" (index 0) or a value with no colon is
                // rejected as incomplete.
                int delimIdx = clientIdSecret.indexOf(":");

                if (delimIdx > 0) {
                    clientId = clientIdSecret.substring(0, delimIdx);
                    String clientSecret = clientIdSecret.substring(delimIdx + 1);
                    token = getClientCredentialAuthToken(clientId, clientSecret);

                    return new Authentication(clientId, token, authType);
                } else {
                    throw new RESTUnauthorizedException(localize(request, new LocalizableMessage(
                            "Could not determine Authorization details: credentials not complete")),
                            RESTUnauthorizedException.UnauthorizedReason.BasicAuthFailed);
                }
            } else {
                throw new RESTUnauthorizedException("Could not determine Authorization details: credentials missing",
                        RESTUnauthorizedException.UnauthorizedReason.BasicAuthFailed);
            }
        // Any other scheme name, such as "Digest", is rejected.
        default:
            throw new RESTUnauthorizedException(localize(request, new LocalizableMessage("Unsupported authorization")),
                    RESTUnauthorizedException.UnauthorizedReason.NoToken);
        }
    }

    /**
     * By default there is no cookie session, so requests without a header are anonymous;
     * overriding this enables Cookie auth.
     */
    protected String getExistingAuthorizedClientId(HttpServletRequest request) throws RESTException {
        return null;
    }

    /**
     * Resolves the user id for a bearer token, or throws when the token is not accepted.
     */
    protected abstract String getAuthorizedUserId(HttpServletRequest request, String token) throws RESTException;

    /**
     * Builds a properly configured RESTException for the exception.
     * 
     * @param ex
     *            the exception to be scrubbed into an RESTException
     * @return a RESTException appropriately configured for the specified
     *         exception
     */
    protected abstract RESTException getRESTException(Exception ex);

    /**
     * Bound to its enclosing servlet; each auth request gets a new instance so OAuth handlers can
     * call the protected token and localization hooks.
     */
    public final class AuthTokenDelegator {

        public int getNewTokenExpirySeconds() {
            return RESTHttpServlet.this.getNewTokenExpirySeconds();
        }

        public String getClientCredentialAuthToken(String clientId, String clientSecret) throws RESTException {
            return RESTHttpServlet.this.getClientCredentialAuthToken(clientId, clientSecret);
        }

        public Object[] processRefreshToken(String token) {
            return RESTHttpServlet.this.processRefreshToken(token);
        }

        public String localizeMessage(HttpServletRequest request, LocalizableMessage message) {
            return RESTHttpServlet.this.localize(request, message);
        }
    }
}
