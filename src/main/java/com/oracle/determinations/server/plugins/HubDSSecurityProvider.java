/*
 * Decides whether each HTTP or SOAP web-service request may go ahead, based on a restricted flag
 * that comes from a hub runtime property. Callers are authenticated by a session or cookie token,
 * by an IDCS access token or authorization code when identity management is EXTERNAL_IDCS, or by
 * user name and password. initialise registers four listeners on the shared HubRuntimeMonitor.
 * They keep the restricted flag, the Assess API flag, the identity mode, the IDCS connection and
 * the UserInfoCache current, and property and user events clear the cache. Successful browser
 * logins store an AuthenticationToken in the HTTP session, and successful WSS checks emit an
 * action-capture record. destroy detaches the listeners and shuts down the action logger.
 */
package com.oracle.determinations.server.plugins;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.LoginFailedException;
import com.oracle.determinations.hub.idcs.IDCSConnection;
import com.oracle.determinations.hub.idcs.InvalidTokenException;
import com.oracle.determinations.hub.idcs.OAuthCallException;
import com.oracle.determinations.hub.idcs.OAuthToken;
import com.oracle.determinations.hub.idcs.OAuthUtil;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.IdentityManagement;
import com.oracle.determinations.util.logging.LogRecord;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.util.logging.ActionCaptureServiceActionLogger;
import com.oracle.determinations.util.logging.ActionLogger;
import com.oracle.determinations.hub.runtime.logging.NullActionLogger;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeMonitor;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeFeatureSetChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeFeatureSetChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeIdentityManagerChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeIdentityManagerChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertyChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertyChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeUserEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeUserListener;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.AuthenticationTokenWrapper;
import com.oracle.determinations.hub.util.WebAuthorizationUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.server.ServiceRequest;
import com.oracle.determinations.server.exceptions.MissingResourceException;
import com.oracle.determinations.server.exceptions.ResourceLoadException;
import com.oracle.determinations.server.exceptions.TemplateException;
import com.oracle.determinations.server.security.AuthorisedResponse;
import com.oracle.determinations.server.security.DisplayResponse;
import com.oracle.determinations.server.security.ForbiddenResponse;
import com.oracle.determinations.server.security.HTTPAuthenticationResponse;
import com.oracle.determinations.server.security.RedirectResponse;
import com.oracle.determinations.server.security.WSSUsernameToken;
import com.oracle.determinations.server.security.WSSecurity;
import com.oracle.determinations.server.util.templating.TemplatingEngine;
import com.oracle.determinations.util.InvalidBase64DataException;
import com.oracle.determinations.util.feature.FeatureFlags;
import com.oracle.determinations.util.plugins.DestroyablePlugin;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Security provider that delegates to hub to authenticate the user
 */
public class HubDSSecurityProvider implements DSSecurityProvider, DestroyablePlugin {

    static private final Logger log = LogManager.getLogger(HubDSSecurityProvider.class);

    /**
     * Classpath location of the Velocity login page; it resolves through the classpath resource
     * loader configured in initialise.
     */
    public static final String LOGIN_PAGE_TEMPLATE = "/com/oracle/determinations/server/plugins/LoginPage.vm";

    /**
     * Session attribute under which the AuthenticationToken is stored and read;
     * getAuthenticationToken and setAuthenticationToken share it, so a token set by any login path
     * is found by later GET requests.
     */
    private static final String ODS_AUTHENTICATION_SESSION_KEY = "opa.ods.Authentication";

    /**
     * Request header names copied into each action log record by doACSLogging.
     */
    private static final String REQUEST_HEADER_USER_AGENT = "User-Agent";
    private static final String REQUEST_HEADER_REFERRER = "Referer";
    private static final String REQUEST_HEADER_FORWARDED_FOR = "X-Forwarded-For";

    /**
     * Session attribute holding the activity id that is reused for every interview SOAP call in
     * the same session.
     */
    private static final String ACS_SESSION_ID_SESSION_KEY = "opa.ACS-Session-ID";

    /**
     * The identity-management listener writes these and request threads read them, hence volatile.
     * idcsConnection is only assigned when the mode is EXTERNAL_IDCS; otherwise it keeps its
     * previous value or null.
     */
    private volatile IDCSConnection idcsConnection;
    private volatile IdentityManagement identityManagement;

    /**
     * Holds recent successful logins, looked up by token or by identifier; cleared whenever the
     * web-service property is accepted or any hub user event fires.
     */
    private UserInfoCache cache;
    private HubRuntimePropertyChangeListener webServiceAPIListener;
    private HubRuntimeFeatureSetChangeListener assessApiFeatureListener;
    private HubRuntimeUserListener userListener;
    private HubRuntimeIdentityManagerChangeListener idmListener;
    private HubRuntimeMonitor monitor;

    /**
     * When false, authenticateHTTPRequest and validateWSS accept everything without checking
     * credentials; set only by setRestricted.
     */
    private boolean restricted = false;
    /**
     * Selects the subject and object values written for answer and assess action records.
     */
    private boolean assessApiEnabled = false;

    /**
     * After initialise this is never null: it falls back to a NullActionLogger if the capture
     * service cannot start.
     */
    private ActionLogger actionLogger = null;

    private VelocityEngine vEngine;

    /**
     * Ignores args and the receiver; each call builds a separate provider with its own cache and
     * listeners, and those stay attached to the shared monitor until destroy is called on that
     * instance.
     */
    @Override
    public DSSecurityProvider getInstance(DSSecurityProviderInitArgs args) {
        HubDSSecurityProvider instance = new HubDSSecurityProvider();
        instance.initialise();
        return instance;
    }

    /**
     * GET requests pass if a session or cookie token exists. Otherwise the outcome depends on the
     * mode: the IDCS bearer-token or code flow, a redirect to the hub login when ODS_HUB_LOGIN is
     * set, or an inline login page. Non-GET requests are checked only when they carry formName,
     * which marks the login form post; all others are authorised here.
     */
    @Override
    public HTTPAuthenticationResponse authenticateHTTPRequest(HttpServletRequest request, HttpServletResponse response) {
        log.debug("DS Authenticating request " + request.getRequestURI());

        if (!isRestricted()) {
            return new AuthorisedResponse();
        }

        AuthenticationToken auth = null;
        log.debug("Server is restricted, request method is " + request.getMethod());
        if (request.getMethod().equals("GET")) {
            auth = getAuthenticationToken(request, response);
            if (auth != null) {
                return new AuthorisedResponse();
            } else if (identityManagement == IdentityManagement.EXTERNAL_IDCS) {
                // A bearer token in the header decides the request alone: valid passes and invalid
                // is forbidden, with no fallback to the code flow.
                String accessToken = WebUtil.getAccessTokenFromRequestHeader(request);
                if (accessToken != null) {
                    boolean authorized = authenticateToken(accessToken, request.getSession());
                    if (authorized) {
                        return new AuthorisedResponse();
                    } else {
                        return new ForbiddenResponse();
                    }
                }

                String code = OAuthUtil.getCodeParam(request);
                if (code != null) {
                    // Clicked OAuth login button, with encoded code returned from IDCS redirect
                    if (authenticateCode(code, request)) {
                        // Sends the browser back to the same URL without the code parameter; the
                        // next GET is then authorised by the session token that authenticateCode
                        // stored.
                        return new RedirectResponse(WebUtil.removeParameterFromUrl(request.getRequestURL().toString(), "code"));
                    } else {
                        return new ForbiddenResponse();
                    }
                } else {
                    // login page
                    if (response != null) {
                        // getRedirectToOAuthUri needs the response object, so without one the
                        // request is refused instead of redirected.
                        return new RedirectResponse(OAuthUtil.getRedirectToOAuthUri(idcsConnection, request, response, "-ods"));
                    } else {
                        return new ForbiddenResponse();
                    }
                }

            } else if (FeatureFlags.ODS_HUB_LOGIN) {
                String query = request.getQueryString();
                String uri = request.getRequestURI();
                String contextPath = request.getContextPath();

                log.debug("Redirecting to login page");

                // Example: uri "/ctx/run" with query "a=1" gives "/ctx/run?a=1"; a null or empty
                // query gives just "/ctx/run".
                String targetUrl = uri + ((query != null && query.length() > 0) ? "?" + query : "");

                // Example: context path "/web/determinations-server" gives
                // "/web/opa-hub/authenticate/login_redir". Plain "/determinations-server" has
                // lastIndexOf 0, which is not greater than 0, so it gets the bare
                // "/opa-hub/authenticate/login_redir".
                String hubUri = (contextPath.lastIndexOf("/determinations-server") > 0)
                    ? contextPath.substring(0, contextPath.lastIndexOf("/determinations-server")) + "/opa-hub/authenticate/login_redir"
                    : "/opa-hub/authenticate/login_redir";

                // The original target is carried URL-encoded in the redirect parameter.
                return new RedirectResponse(hubUri + "?redirect=" + WebUtil.urlParamEncode(targetUrl));
            } else {
                log.debug("Redirecting to login page");

                // Same target construction as the hub branch; writeLoginPage passes it to the
                // template as targetUrl.
                String targetUrl = request.getRequestURI() + ((request.getQueryString() != null && request.getQueryString().length() > 0) ? "?" + request.getQueryString() : "");

                return new DisplayResponse(writeLoginPage(request, targetUrl), "text/html");
            }
        } else {
            // login post request
            if (request.getParameter("formName") != null) {
                log.debug("Checking login");

                String targetUrl = request.getParameter("targetUrl");

                String userName = request.getParameter("userName");
                String password = request.getParameter("password");

                // Lowercasing lets the percent-encoded CR and LF checks also catch "%0D" and
                // "%0A".
                String lowerRedirect = targetUrl.toLowerCase();
                // The target must lie under this context path, start with one slash but not "//"
                // or "/\", and contain no raw or percent-encoded CR or LF. With an empty context
                // path every string passes the first test, so the slash checks are what reject
                // "//host/x", while "/page" passes. Credentials are checked only after the target
                // passes.
                if (targetUrl.startsWith(request.getContextPath()) && targetUrl.startsWith("/") && !targetUrl.startsWith("//") && !targetUrl.startsWith("/\\") && !lowerRedirect.contains("%0d") && !lowerRedirect.contains("%0a") && !lowerRedirect.contains("\r") && !lowerRedirect.contains("\n")) {
                    if (authenticatePassword(userName, password, request.getSession())) {
                        return new RedirectResponse(targetUrl);
                    } else {
                        return new ForbiddenResponse();
                    }
                } else {
                    log.error("bad target redirect url provided: " + targetUrl);
                    // A rejected target throws rather than returning a forbidden response, and the
                    // credentials are never checked.
                    throw new IllegalArgumentException("The request contains invalid parameters");
                }
            } else {
                return new AuthorisedResponse();
            }
        }
    }

    /**
     * Under EXTERNAL_IDCS a binary security token is checked first. Otherwise a username token is
     * checked, and under any other mode a binary token is ignored in favour of that path. A header
     * with neither gives false. Unrestricted servers return true without any action logging.
     */
    @Override
    public boolean validateWSS(WSSecurity securityHeader, ServiceRequest request, String deploymentName) {
        if (!isRestricted()) {
            return true;
        }

        if (securityHeader == null) {
            return false;
        }

        boolean isAuthorised = false;

        // Under EXTERNAL_IDCS a binary token takes precedence, and a failed token is not retried
        // with the username token in the same header.
        if (securityHeader.getBinarySecurityToken() != null && identityManagement == IdentityManagement.EXTERNAL_IDCS) {
            isAuthorised = authenticateToken(securityHeader.getBinarySecurityToken().getToken(), null);
        } else if (securityHeader.getToken() != null) {
            WSSUsernameToken token = securityHeader.getToken();

            String userName = token.getUsername();

            String passwordType = token.getPasswordType(); // Type="wsse:PasswordText"
            // Only plain-text passwords are compared; any other declared type is rejected without
            // contacting the user service.
            if (passwordType.equals("wsse:PasswordText")) {
                isAuthorised = authenticatePassword(userName, token.getPassword(), null);
            } else {
                isAuthorised = false;
            }

        }

        // Action records are written only for authorised calls.
        if (isAuthorised) {
            doACSLogging(request, deploymentName);
        }

        return isAuthorised;
    }

    private boolean isRestricted() {
        return restricted;
    }

    /**
     * An unexpired cache hit returns true without contacting IDCS. Otherwise the token is
     * validated, the subject's entity is fetched and its login recorded, and only entities with
     * the "Web Service API" role are cached, with the token's expiry time, and accepted. SOAP
     * callers pass a null session, so no session token is set for them.
     */
    private boolean authenticateToken(String token, HttpSession session) {
        if (identityManagement != IdentityManagement.EXTERNAL_IDCS) {
            return false;
        }

        if (token == null) return false;

        UserInfo info = cache.getByToken(token);
        if (info == null || info.isExpired()) {
            try {
                OAuthToken at = idcsConnection.getTokenValidator().validateAccessToken(token, true, "determinations-server");
                String identifier = at.getSubject();

                AuthenticationEntity client = ServiceLocator.getInstance().getUserService().getAuthEntityAndRecordLogin(identifier);
                if (client.getPermissions().hasRole("Web Service API")) {
                    cache.addInfo(new UserInfo(identifier, token, at.getExpiryDate().getTime()));
                    if (session != null) {
                        setAuthenticationToken(session, AuthenticationToken.makeTokenForUser(client));
                    }
                    return true;
                } else {
                    return false;
                }
            } catch (InvalidTokenException e) {
                log.info("Invalid token " + e.getMessage());
            } catch (HubRuntimeException e) {
                log.error("Error checking user", e);
            } catch (LoginFailedException e) {
                log.error("Error checking user", e);
            }
            // All three caught exception types end here as false; invalid tokens are logged at
            // info level, the other failures at error level.
            return false;
        }
        return true;
    }

    /**
     * The nonce comes from the first element of the OAuth state cookie. validateOIDC's second
     * result is used as the access token, and its subject identifies the hub entity. On success
     * the token is cached and a session is created if needed, so the redirect that follows finds
     * the session token.
     */
    private boolean authenticateCode(String code, HttpServletRequest request) {
        if (identityManagement != IdentityManagement.EXTERNAL_IDCS) {
            return false;
        }

        // Validate and extract OAuth token from code
        try {
            // get state info containing the nonce value from the OAuth state cookie
            String[] state = WebUtil.getOAuthStateFromCookie(request);
            String nonce = state[0];
            // Without a nonce the code is not validated at all.
            if (nonce == null) return false;

            Object[] tokens = OAuthUtil.validateOIDC(idcsConnection, nonce, request);
            OAuthToken accessToken = (OAuthToken) tokens[1];
            String identifier = accessToken.getSubject();

            AuthenticationEntity client = ServiceLocator.getInstance().getUserService().getAuthEntityAndRecordLogin(identifier);
            if (client.getPermissions().hasRole("Web Service API")) {
                cache.addInfo(new UserInfo(client.getIdentifier(), accessToken.getToken(), accessToken.getExpiryDate().getTime()));
                setAuthenticationToken(request.getSession(true), AuthenticationToken.makeTokenForUser(client));

                return true;
            } else {
                return false;
            }
        } catch (InvalidBase64DataException | OAuthCallException | IOException | HubRuntimeException | LoginFailedException e) {
            log.error("Could not log in via authCode", e);
            return false;
        }
    }

    /**
     * The first login for an identifier, or one after expiry or a cache clear, goes to the user
     * service. Success with the role caches the encoded password. Later calls only compare the
     * supplied password with that encoding. Entities lacking the role are never cached, so each of
     * their attempts reaches the user service. Any exception yields false.
     */
    private boolean authenticatePassword(String identifier, String password, HttpSession session) {
        try {
            UserInfo userInfo = cache.getByIdentifier(identifier);
            if (userInfo == null || userInfo.isExpired()) {
                AuthenticationEntity client = ServiceLocator.getInstance().getUserService().authenticateAndGetClient(identifier, password);
                if (client.getPermissions().hasRole("Web Service API")) {
                    if (session != null) {
                        setAuthenticationToken(session, AuthenticationToken.makeTokenForUser(client));
                    }
                    cache.addInfo(new UserInfo(identifier, ServiceLocator.getInstance().getEncoderService().getEncoder().encodeToString(password)));
                    return true;
                }
                return false;

            } else { // cached info present
                if (ServiceLocator.getInstance().getEncoderService().getEncoder().compare(userInfo.getPassword(), password)) {
                    if (session != null) {
                        // A session token needs the full entity, so the cached path still fetches
                        // it and records a login, but only when a session exists.
                        AuthenticationEntity client = ServiceLocator.getInstance().getUserService().getAuthEntityAndRecordLogin(identifier);
                        setAuthenticationToken(session, AuthenticationToken.makeTokenForUser(client));
                    }
                    return true;
                }
                return false;
            }
        } catch (LoginFailedException e) {
            log.info("Authentication failed for user and password");
            return false;
        } catch (Exception e) {
            log.error("Authentication failed: ", e);
            return false;
        }
    }

    /**
     * Renders the login template into a string. A missing template becomes
     * MissingResourceException, any other load failure ResourceLoadException, and a merge failure
     * TemplateException.
     */
    private String writeLoginPage(HttpServletRequest request, String targetUrl) {
        VelocityContext tCtx = new VelocityContext();
        // ensure context path always ends with a slash - this provides a way of specifying an empty context path
        String contextPath = request.getContextPath();
        // Example: "" becomes "/", "/ctx" becomes "/ctx/", and "/ctx/" is kept as is.
        tCtx.put("contextPath", contextPath.endsWith("/") ? contextPath : contextPath + "/");

        // The target is sanitised before it reaches the template.
        tCtx.put("targetUrl", WebUtil.sanitiseText(targetUrl));

        Template velocityTemplate;

        try {
            velocityTemplate = vEngine.getTemplate(LOGIN_PAGE_TEMPLATE);
        } catch (ResourceNotFoundException ex) {
            throw new MissingResourceException(LOGIN_PAGE_TEMPLATE, ex);
        } catch (Exception ex) {
            throw new ResourceLoadException(LOGIN_PAGE_TEMPLATE, ex);
        }

        StringWriter writer = new StringWriter();
        try {
            velocityTemplate.merge(tCtx, writer);
        } catch (Exception ex) {
            log.error("Error processing template:'" + velocityTemplate.getName() + "'", ex);
            throw new TemplateException(ex.getMessage(), ex);
        }
        return writer.toString();
    }

    public void initialise() {
        log.info("Initializing DSSecurityProviderImpl");

        cache = new UserInfoCache();
        monitor = HubRuntimeMonitor.getInstance();

        webServiceAPIListener = new HubRuntimePropertyChangeListener() {
            @Override
            public void notify(HubRuntimePropertyChangeEvent event) {
                setRestricted(event.getProperty());
            }
        };

        userListener = new HubRuntimeUserListener() {
            @Override
            public void notify(HubRuntimeUserEvent event) {
                // The qualified call reaches the outer private notify; an unqualified call would
                // resolve to this anonymous class's own notify and recurse.
                HubDSSecurityProvider.this.notify(event);
            }
        };

        assessApiFeatureListener = new HubRuntimeFeatureSetChangeListener() {
            @Override
            public void notify(HubRuntimeFeatureSetChangeEvent event) {
                setAssessApiEnabled(event.getFeatureSet());
            }
        };

        idmListener = new HubRuntimeIdentityManagerChangeListener() {
            @Override
            public void notify(HubRuntimeIdentityManagerChangeEvent event) {
                // The connection is assigned before the volatile mode field, so a request thread
                // that reads EXTERNAL_IDCS also sees the new connection. If the lookup fails, the
                // exception is thrown before the mode changes.
                if (event.identityManagement == IdentityManagement.EXTERNAL_IDCS) {
                    try {
                        idcsConnection = ServiceLocator.getInstance().getIdentityManagementService().getIDCSConnection();
                    } catch (HubRuntimeException e) {
                        throw new RuntimeException("Error initializing DSRESTSecurityProvider", e);
                    }
                }

                identityManagement = event.identityManagement;
            }
        };

        // Velocity logs through Log4J under TemplatingEngine's logger name and loads templates
        // from the classpath.
        Properties vp = new Properties();
        vp.put("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
        vp.put("runtime.log.logsystem.log4j.logger", TemplatingEngine.class.getName());
        vp.put("resource.loader", "classpath");
        vp.put("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        vEngine = new VelocityEngine(vp);

        Property p = monitor.addWebServiceApiPropertiesListener(webServiceAPIListener);
        log.info("Attached webServiceAPIListener to HubRuntimeMonitor. initial property value = " + p);
        setRestricted(p);

        monitor.addRuntimeUserListener(userListener);
        log.info("Attached runtimeUserListener to HubRuntimeMonitor");

        HubFeatureSet featureSet = monitor.addHubFeatureSetChangeListener(assessApiFeatureListener);
        log.info("Attached batchApiFeatureListener to HubRuntimeMonitor.");
        setAssessApiEnabled(featureSet);

        // The mode returned at registration is applied directly, and the connection is fetched
        // just as the listener does for later changes.
        identityManagement = monitor.addIdentityManagementChangeListener(idmListener);
        if (identityManagement == IdentityManagement.EXTERNAL_IDCS) {
            try {
                idcsConnection = ServiceLocator.getInstance().getIdentityManagementService().getIDCSConnection();
            } catch (HubRuntimeException e) {
                throw new RuntimeException("Error getting IDCSConnection", e);
            }
        }

        // Catching Throwable means any startup failure of the capture service, errors included,
        // leaves a working NullActionLogger.
        try {
            actionLogger = ActionCaptureServiceActionLogger.getInstance();
            log.warn("Started logging service for determinations-server");
        } catch (Throwable t) {
            actionLogger = new NullActionLogger();
            log.error("Could not initialise ACS logger for new instance", t);
        }
    }

    /**
     * WebService notification event has occurred, so adjust restricted state as
     * necessary. Also, since the event indicates a significant change to the
     * server's state, remove all cached AuthInfo.
     */
    private void setRestricted(Property webApiProperty) {
        // A null or differently named property is logged and ignored, leaving both the flag and
        // the cache unchanged. A null integer value means unrestricted, and only exactly 1 means
        // restricted, so 0 or 2 leave the server open. The cache is cleared on every accepted
        // property, even when the value has not changed.
        if (webApiProperty == null
                || !webApiProperty.getName().equals("web_service_api_status")) {
            log.error("Unexpected property " + webApiProperty + ". Expected " + "web_service_api_status");
        } else {
            log.info("notify " + "web_service_api_status" + " property change value = " + webApiProperty.getIntegerValue());

            restricted = (webApiProperty.getIntegerValue() == null)
                    ? false
                    : webApiProperty.getIntegerValue().intValue() == 1;

            log.info("Clearing cached info");
            cache.clear();
        }
    }

    private void setAssessApiEnabled(HubFeatureSet featureSet) {
        // The flag is written only when it differs, so repeated events with the same value log
        // nothing.
        if (assessApiEnabled != featureSet.isEnabledAssessAPI()) {
            log.info("Feature setting change detected. Assess API feature enabled = " + featureSet.isEnabledAssessAPI());
            assessApiEnabled = featureSet.isEnabledAssessAPI();
        }
    }

    /**
     * A user modification event has occurred. Since this might affect access to
     * the server, remove all cached AuthInfo.
     */
    private void notify(HubRuntimeUserEvent event) {
        log.info("HubRuntimeUserEvent fired. Clearing cached info");
        cache.clear();
    }

    /**
     * Maps the SOAP action to a subject, verb and object; unmatched actions return without
     * logging, and nothing happens while the logger is disabled. Interview calls share one
     * activity id per session, while each answer or assess call gets a fresh random id.
     */
    private void doACSLogging(ServiceRequest request, String deploymentName) {
        if (actionLogger.isEnabled()) {
            String sessionId;
            String subject;
            String verb;
            String object;

            String soapAction = request.getSoapAction();
            if (soapAction.startsWith("http://oracle.com/determinations/server/interview")) {
                // all getInterview messages within a session are logged under a single activity
                sessionId = (String) request.getSessionAttribute(ACS_SESSION_ID_SESSION_KEY);
                if (sessionId == null) {
                    // nameUUIDFromBytes is deterministic, so the same session id always gives the
                    // same id; removing the dashes leaves 32 hex characters, and the result is
                    // stored for later calls.
                    sessionId = UUID.nameUUIDFromBytes(request.getSessionId().getBytes()).toString().replace("-", "");
                    request.setSessionAttribute(ACS_SESSION_ID_SESSION_KEY, sessionId);
                }

                subject = "web-service";
                verb = "interview";
                object = null;
            } else if (soapAction.startsWith("http://oracle.com/determinations/server/answer") && soapAction.endsWith("GetAnswer")) {
                sessionId = UUID.randomUUID().toString().replace("-", "");
                // With the Assess API enabled the record reads subject "assessment-api" and object
                // "One"; otherwise it reads "web-service" and null.
                subject = assessApiEnabled ? "assessment-api" : "web-service";
                verb = "answer";
                object = assessApiEnabled ? "One" : null;
            } else if (soapAction.startsWith("http://oracle.com/determinations/server") && soapAction.endsWith("Assess")) {
                sessionId = UUID.randomUUID().toString().replace("-", "");
                subject = assessApiEnabled ? "assessment-api" : "web-service";
                verb = "assess";
                object = assessApiEnabled ? "One" : null;
            } else {
                return;
            }

            // Every record carries the same fixed source name and second constant string.
            LogRecord logRecord = new LogRecord(
                    "determinations-server",
                    "12.2.14.192",
                    subject, verb);

            logRecord.setDeploymentName(deploymentName);
            logRecord.setObjectValue(object);

            logRecord.setSessionId(sessionId);

            logRecord.setIpSender(request.getRemoteAddr(), null);
            logRecord.setIpForwardedFor(request.getHeader(REQUEST_HEADER_FORWARDED_FOR));

            logRecord.setUserAgent(request.getHeader(REQUEST_HEADER_USER_AGENT));
            logRecord.setReferrer(request.getHeader(REQUEST_HEADER_REFERRER));
            logRecord.setUrl(request.getRequestURL().toString());

            // A logging failure is rethrown, so it propagates out of validateWSS even though
            // authentication has already succeeded.
            try {
                actionLogger.logAction(logRecord);
            } catch (Exception ex) {
                log.error("error logging action", ex);
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Retrieves current user's {@link AuthenticationToken} from either the
     * session or a browser cookie.
     */
    private static AuthenticationToken getAuthenticationToken(HttpServletRequest request, HttpServletResponse response) {

        // Checks the session without creating one and falls back to the cookie. A token found in
        // the cookie is copied into a new or existing session, so later requests take the session
        // path. Returns null when neither holds a token.
        AuthenticationToken auth = null;

        // look in session first
        HttpSession session = request.getSession(false); // don't create session
        if (session != null) {
            auth = (AuthenticationToken) session.getAttribute(ODS_AUTHENTICATION_SESSION_KEY); // can be null
        }

        if (auth == null) {
            // not set in the session, look for a cookie
            AuthenticationTokenWrapper authTokenWrapper = WebAuthorizationUtil.getAuthenticationTokenFromCookie(request, response);
            if (authTokenWrapper != null) {
                auth = authTokenWrapper.auth;
                setAuthenticationToken(request.getSession(true), auth); // store token in session so don't have to do expensive cookie lookup
            }
        }

        return auth;
    }

    private static void setAuthenticationToken(HttpSession session, AuthenticationToken auth) {
        // Overwrites any earlier token. Every caller passes a session it has null-checked or
        // created, because a null session would throw here.
        session.setAttribute(ODS_AUTHENTICATION_SESSION_KEY, auth);
    }

    @Override
    public void destroy() {
        log.warn("destroy() called. removing listeners");
        if (webServiceAPIListener != null) {
            monitor.removeWebServiceAPIPropertyListener(webServiceAPIListener);
        }
        if (userListener != null) {
            monitor.removeRuntimeUserListener(userListener);
        }
        if (assessApiFeatureListener != null) {
            monitor.removeHubFeatureSetChangeListener(assessApiFeatureListener);
        }

        if (idmListener != null) {
            monitor.removeIdentityManagementChangeListener(idmListener);
        }

        if (actionLogger != null) {
            log.warn("Shutting down logging service for determinations-server");
            actionLogger.shutdown();
        }
    }

}
