/*
 * Serves the Hub administration REST API and rejects every request with 410 Gone while the hub is
 * a linked hub. Otherwise each request runs inside a HubRequestContext that is closed when the
 * request ends. Most servlet overrides delegate to a per-tenant OPAHubRESTServletTenant singleton.
 * That singleton caches the CORS whitelist and the identity-management mode, and HubRuntimeMonitor
 * listeners rebuild both when hub settings change. Static helpers resolve the authenticated API
 * client, issue client-credential bearer tokens, map exceptions to REST status codes and build the
 * versioned API resource. The resolved authentication token is cached in the request context, so
 * later permission checks in the same request reuse it instead of authenticating again.
 */
package com.oracle.determinations.hub.web;

import com.nimbusds.jwt.JWTClaimsSet;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.Audits;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.exception.DisplayableMessageException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.exception.InvalidCollectionsException;
import com.oracle.determinations.hub.exception.LinkedHubAccessDeniedException;
import com.oracle.determinations.hub.exception.LoginFailedException;
import com.oracle.determinations.hub.exception.LoginTokenExpiredException;
import com.oracle.determinations.hub.exception.ProjectNotFoundException;
import com.oracle.determinations.hub.idcs.InvalidTokenException;
import com.oracle.determinations.hub.idcs.OAuthTokenValidator;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.IdentityManagement;
import com.oracle.determinations.hub.model.OAuthTokenSessionWrapper;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.model.SecurityToken;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeMonitor;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeIdentityManagerChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeIdentityManagerChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertiesChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertiesChangeListener;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.IdentityManagementService;
import com.oracle.determinations.hub.service.SecurityTokenService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.HubRequestContext;
import com.oracle.determinations.hub.util.LocalizationFactory;
import com.oracle.determinations.hub.util.WebAuthorizationUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.rest.APIVersion;
import com.oracle.determinations.hub.web.rest.HubRESTVersionResource;
import com.oracle.determinations.hub.web.rest.HubRESTv12_2_10;
import com.oracle.determinations.hub.web.rest.HubRESTv12_2_12;
import com.oracle.determinations.hub.web.rest.HubRESTv12_2_6;
import com.oracle.determinations.hub.web.rest.HubRESTv12_2_8;
import com.oracle.determinations.hub.web.rest.mobile.ACSLoggerImpl;
import com.oracle.determinations.util.IAudit;
import com.oracle.determinations.util.json.JSONParseException;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.localization.Localizer;
import com.oracle.determinations.util.logging.ActionCaptureServiceActionLogger;
import com.oracle.determinations.util.logging.ActionLogger;
import com.oracle.determinations.util.multitenant.Tenant;
import com.oracle.determinations.util.multitenant.TenantSingletons;
import com.oracle.determinations.web.rest.ACSLogger;
import com.oracle.determinations.web.rest.ACSLoggingRESTHttpServlet;
import com.oracle.determinations.web.rest.APIResource;
import com.oracle.determinations.web.rest.LocalizingRESTHttpServlet;
import com.oracle.determinations.web.rest.RESTHttpServlet;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;
import com.oracle.determinations.web.rest.ex.RESTException;
import com.oracle.determinations.web.rest.ex.RESTForbiddenException;
import com.oracle.determinations.web.rest.ex.RESTGoneException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;
import com.oracle.determinations.web.rest.ex.RESTNotFoundException;
import com.oracle.determinations.web.rest.ex.RESTUnauthorizedException;
import com.oracle.determinations.web.util.CORSWhiteListHandler;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps no per-tenant state of its own; each delegating method fetches the tenant singleton from
 * TenantSingletons on every call, so the answer reflects whatever that singleton currently caches.
 */
public class OPAHubRESTServlet extends RESTHttpServlet implements LocalizingRESTHttpServlet, ACSLoggingRESTHttpServlet {
    private static final Logger log = LogManager.getLogger(OPAHubRESTServlet.class);
    private static final long serialVersionUID = 1;
    private static final String API_TITLE = "Hub Administration";

    /**
     * Key looked up in the hub config property map to find the CORS whitelist string.
     */
    private static final String HUB_CORS_WHITELIST = "hub_cors_whitelist";

    public static final String MOBILE_LOGGING_VERB_GET_POLICY_MODEL = "get-policy-model";
    public static final String MOBILE_LOGGING_VERB_LIST_POLICY_MODELS = "list-policy-models";
    public static final String MOBILE_LOGGING_VERB_LOGOUT = "logout";
    public static final String MOBILE_LOGGING_VERB_LOGIN = "login";
    public static final String MOBILE_LOGGING_VERB_GET_ASSESSMENTS = "get-assessments";
    public static final String MOBILE_LOGGING_VERB_LOAD_ASSESSMENTS = "load-assessments";
    public static final String MOBILE_LOGGING_VERB_SAVE_ASSESSMENT = "save-assessments";
    public static final String MOBILE_LOGGING_VERB_UPDATE_ASSESSMENTS_STATUS = "update-assessments-status";

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    @Override
    public void destroy() {
        // getExistingSingletons returns only tenant objects already created, so shutdown does not
        // construct new ones just to destroy them; their monitor listeners are removed before the
        // base servlet is torn down.
        for (OPAHubRESTServletTenant tenant : TenantSingletons.getExistingSingletons(OPAHubRESTServletTenant.class)) {
            tenant.destroy();
        }
        super.destroy();
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Checked on every request, not once at startup; a linked hub answers 410 with a message
        // naming the master hub URL, and super.service is never reached, so no REST handler runs.
        if (ServiceLocator.getInstance().isLinkedHub()) {
            new RESTGoneException(LinkedHubAccessDeniedException.getMessage(ServiceLocator.getInstance()
                    .getMasterHubUrl()))
                    .writeServletResponse(resp);
        } else {
            // The context is closed by try-with-resources even when handling throws, so the
            // authentication token cached in it by getPermissionContext or
            // getExistingAuthorizedClientId lives for one request only.
            try (HubRequestContext context = new HubRequestContext()) {
                super.service(req, resp);
            }
        }
    }

    protected boolean isAllowedRequestOrigin(String requestOrigin) {
        return TenantSingletons.getTenantSingleton(OPAHubRESTServletTenant.class).isAllowedRequestOrigin(requestOrigin);
    }

    protected APIResource getApiResource(String servletPath) {
        return TenantSingletons.getTenantSingleton(OPAHubRESTServletTenant.class).getApiResource(servletPath);
    }

    protected RESTException getRESTException(Exception e) {
        return TenantSingletons.getTenantSingleton(OPAHubRESTServletTenant.class).getRESTException(e);
    }

    public RESTException getRESTException(RESTRequest request, Exception e) {
        return TenantSingletons.getTenantSingleton(OPAHubRESTServletTenant.class).getRESTException(request, e);
    }

    /**
     * The tenant answers a fixed 1800 seconds for every new token.
     */
    protected int getNewTokenExpirySeconds() {
        return TenantSingletons.getTenantSingleton(OPAHubRESTServletTenant.class).getNewTokenExpirySeconds();
    }

    protected String getClientCredentialAuthToken(String clientId, String clientSecret) throws RESTException {
        return TenantSingletons.getTenantSingleton(OPAHubRESTServletTenant.class).getClientCredentialAuthToken(clientId, clientSecret);
    }

    @Override
    protected String[] processRefreshToken(String refreshToken) throws RESTException {
        return TenantSingletons.getTenantSingleton(OPAHubRESTServletTenant.class).processRefreshToken(refreshToken);
    }

    protected String getAuthorizedUserId(HttpServletRequest request, String bearerToken) throws RESTException {
        return TenantSingletons.getTenantSingleton(OPAHubRESTServletTenant.class).getAuthorizedUserId(request, bearerToken);
    }

    public Localizer getLocalizer(HttpServletRequest request) {
        return LocalizationFactory.getLocalizer(WebUtil.getLocale(request));
    }

    public ACSLogger getACSLogger() {
        return TenantSingletons.getTenantSingleton(OPAHubRESTServletTenant.class).getACSLogger();
    }

    protected String getAuthURL(boolean isForDocumentation, HttpServletRequest request) {
        return TenantSingletons.getTenantSingleton(OPAHubRESTServletTenant.class).getAuthURL(isForDocumentation, request);
    }

    /**
     * Resolves the caller once per request: a token already cached in the request context wins;
     * otherwise cookie-authenticated requests read the token from the request, and any other auth
     * type, or a missing cookie token, goes through getApiClient, which throws 401, 403 or 500 on
     * failure.
     */
    public static PermissionContext getPermissionContext(RESTRequest request) {
        HubRequestContext requestContext = HubRequestContext.getCurrentContext();
        if (requestContext != null && requestContext.getCachedAuthenticationToken() != null) {
            return new PermissionContext(requestContext.getCachedAuthenticationToken(), null);
        }


        RESTHttpServlet.AuthType authType = request.getAuthenticationType();
        AuthenticationToken authToken = (authType == RESTHttpServlet.AuthType.Cookie ? WebUtil.getAuthenticationToken(request.getHttpRequest()) : null);
        if (authToken == null) {
            AuthenticationEntity auth = OPAHubRESTServlet.getApiClient(request);
            authToken = AuthenticationToken.makeTokenForUser(auth);
        }

        // Outside service() there is no current context, so nothing is cached and each call
        // authenticates again.
        if (requestContext != null) {
            requestContext.setCachedAuthenticationToken(authToken);
        }

        return new PermissionContext(authToken, null);
    }

    /**
     * Reads the token's claims and uses the claim subject as the environment name for a
     * trusted-environment permission context; null claims give 401 and any other failure gives
     * 500.
     */
    public static PermissionContext handleTrustedEnvironmentAuthorization(String jweToken) {
        try {
            JWTClaimsSet claimsSet = WebAuthorizationUtil.getJWTClaims(jweToken);
            if (claimsSet == null) {
                throw new RESTUnauthorizedException("Authorization token for environment is invalid",
                        RESTUnauthorizedException.UnauthorizedReason.ExpiredToken);
            }
            String environmentName = claimsSet.getSubject();
            return new PermissionContext(environmentName);
        } catch (RESTUnauthorizedException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RESTInternalServerException("Unable to validate authorization token for trusted environment");
        }
    }

    protected String getExistingAuthorizedClientId(HttpServletRequest request) throws RESTException {
        return TenantSingletons.getTenantSingleton(OPAHubRESTServletTenant.class).getExistingAuthorizedClientId(request);
    }

    /**
     * Per-tenant state: it builds the CORS handler and identity cache on construction, registers
     * monitor listeners that rebuild them, and destroy unregisters those listeners.
     */
    public static class OPAHubRESTServletTenant implements LocalizingRESTHttpServlet, ACSLoggingRESTHttpServlet {

        /**
         * Replaced as a whole by updateCORSWhiteListHandler rather than changed in place, so a
         * reader sees either the old or the new whitelist.
         */
        private CORSWhiteListHandler corsWhiteListHandler;
        private HubRuntimePropertiesChangeListener whitelistMonitor;
        private HubRuntimeMonitor monitor;
        private HubRuntimeIdentityManagerChangeListener idmListener;
        /**
         * Snapshot of the identity-management mode and its token validator, swapped as one object
         * by setIdm so the mode and validator always match.
         */
        private IdentityManangementCache idm;
        /**
         * Stays null unless the config service reports a logging configuration, and is passed to
         * ACSLoggerImpl as it is.
         */
        private ActionLogger actionLogger;
        private ACSLoggerImpl acsLogger;


        public OPAHubRESTServletTenant(Tenant tenant) {

            try {
                monitor = HubRuntimeMonitor.getInstance();

                // we, so far, only cache the cors whitelist.  If we want more in the future, we'd do it here


                whitelistMonitor = (HubRuntimePropertiesChangeEvent event) -> {
                    updateCORSWhiteListHandler(event.getPropertyMap());
                };


                // Registering returns the current properties, so the whitelist is built at once
                // instead of waiting for the first change event.
                Map<String, Property> props = monitor.addHubConfigPropsListener(whitelistMonitor);
                updateCORSWhiteListHandler(props);


                // Loaded before the change listener is registered; a failure here goes to the
                // outer catch and the tenant object is not created.
                setIdm();

                // Errors while reloading are logged, not thrown, so the previous identity cache
                // stays in use.
                idmListener = (HubRuntimeIdentityManagerChangeEvent event) -> {
                    try {
                        setIdm();
                    } catch (HubRuntimeException e) {
                        log.error("Error upading IDCS Connection", e);
                    }
                };
                monitor.addIdentityManagementChangeListener(idmListener);

                ConfigPropertyService propService = ServiceLocator.getInstance().getConfigPropertyService();

                try {
                    boolean acsLogging = propService._hasLoggingConfiguration();

                    if (acsLogging) {
                        actionLogger = ActionCaptureServiceActionLogger.getInstance();
                    }

                    acsLogger = new ACSLoggerImpl(actionLogger, EncoderFactory.getMDEncoder("MD5"));
                } catch (HubRuntimeException e) {
                    log.error("Error creating logging service", e);
                    // This is caught again by the outer catch below and wrapped in a second
                    // RuntimeException.
                    throw new RuntimeException("Error creating logging service");
                }
            } catch (Exception e) {
                // Every failure in the constructor ends here, wrapped with its cause, so no tenant
                // singleton is produced.
                throw new RuntimeException("Error checking if Intelligent Advisor has externally managed identities", e);
            }
        }


        public void destroy() {

            // Each listener is removed only if it was assigned, which holds when construction got
            // past that point.
            if (this.whitelistMonitor != null) {
                monitor.removeHubConfigPropsListener(this.whitelistMonitor);
            }

            if (this.idmListener != null) {
                monitor.removeIdentityManagementChangeListener(this.idmListener);
            }

            monitor = null; // the runtime monitor is a singleton ... need to indicate it is no longer in use

        }

        protected boolean isAllowedRequestOrigin(String requestOrigin) {
            return this.corsWhiteListHandler.whitelistMatch(requestOrigin);
        }

        /**
         * Builds a fresh APIResource on every call using the current feature set; a failure
         * reading that set becomes a 500.
         */
        protected APIResource getApiResource(String servletPath) {

            try {
                HubFeatureSet featureSet = ServiceLocator.getInstance().getConfigPropertyService()._getHubFeatureSet();
                return OPAHubRESTServlet.createApiResource(servletPath, featureSet);
            } catch (HubRuntimeException ex) {
                throw new RESTInternalServerException(ex);
            }
        }

        /**
         * No request is available here, so messages are localized with the default locale.
         */
        protected RESTException getRESTException(Exception e) {
            return OPAHubRESTServlet.createRESTException(LocalizationFactory.getLocalizer(WebUtil.DEFAULT_LOCALE), e);
        }

        public RESTException getRESTException(RESTRequest request, Exception e) {
            return OPAHubRESTServlet.createRESTException(request, e);
        }

        protected int getNewTokenExpirySeconds() {
            // 30 mins
            return 1800;
        }

        protected String getClientCredentialAuthToken(String clientId, String clientSecret)
                throws RESTException {
            return OPAHubRESTServlet.createClientCredentialAuthToken(clientId, clientSecret);
        }

        /**
         * Under EXTERNAL_IDCS it returns null and does no refresh. Otherwise the refresh token is
         * verified, the identifier's existing tokens are revoked, and a new access token and a new
         * long-term token are issued, returned as {access, refresh}.
         */
        protected String[] processRefreshToken(String refreshToken) throws RESTException {

            //Applicable only when using local IDM
            try {
                if (ServiceLocator.getInstance().getIdentityManagementService()
                        .getIdentityManagement() == IdentityManagement.EXTERNAL_IDCS) {
                    return null;
                }
            } catch (HubRuntimeException err) {
                throw new RESTInternalServerException(err);
            }

            // revoke existing token
            try {

                SecurityTokenService tokenService = ServiceLocator.getInstance().getSecurityTokenService();
                AuthenticationEntity client = tokenService.verifyLongTermToken(refreshToken);
                // Revocation runs before the new pair is issued, so only tokens that existed
                // before this call are revoked.
                tokenService.revokeTokenByIdentifier(client.getIdentifier());

                SecurityToken newAccessToken = tokenService.issueUserToken(client.getIdentifier());
                SecurityToken newRefreshToken = tokenService.issueLongTermToken(client.getIdentifier());

                // all good
                return new String[]{newAccessToken.getTokenValue(), newRefreshToken.getTokenValue()};

            } catch (LoginTokenExpiredException ex) {
                // An expired refresh token is reported as 401. Every other failure is reported
                // as 500.
                throw new RESTUnauthorizedException("Refresh token has expired",
                        RESTUnauthorizedException.UnauthorizedReason.ExpiredToken);
            } catch (HubServiceException ex) {
                // Service, storage and other runtime failures all become 500.
                throw new RESTInternalServerException(ex);
            } catch (HubStorageException ex) {
                throw new RESTInternalServerException(ex);
            } catch (HubRuntimeException ex) {
                throw new RESTInternalServerException(ex);
            }
        }

        /**
         * Tries the bearer token as a locally issued client token first. If that reports it
         * expired, the token may come from the external identity provider instead, so validation
         * falls back to the cached OAuth validator. An audit entry is committed in the finally
         * block on every path.
         */
        protected String getAuthorizedUserId(HttpServletRequest request, String bearerToken) throws RESTException {
            Audit audit = new Audit("Authenticated user", "Cannot authenticate user", AuditObjectType.USER, AuditOperation.AUTHENTICATE);

            try {

                Localizer localizer = LocalizationFactory.getLocalizer(WebUtil.getLocale(request));

                try {
                    SecurityTokenService tokenService = ServiceLocator.getInstance().getSecurityTokenService();
                    AuthenticationEntity client = tokenService.verifyClientToken(bearerToken, true);
                    return client.getIdentifier();
                } catch (InvalidTokenException ex) {
                    audit.setFail("Invalid authorisation token");
                    throw new RESTUnauthorizedException(localizer.localize(new LocalizableMessage("Invalid Bearer token")), RESTUnauthorizedException.UnauthorizedReason.ExpiredToken);
                } catch (LoginTokenExpiredException e) {

                    // identity management may have changed since this.idm was cached
                    if (this.idm.identityManagement != IdentityManagement.EXTERNAL_IDCS) {
                        try {
                            // reload idm state
                            setIdm();
                        } catch (HubRuntimeException e1) {
                            audit.setFail("Unable to validate bearer token");
                            throw new RESTInternalServerException(localizer.localize(new LocalizableMessage("Unable to validate bearer token")));
                        }
                    }

                    // A local copy is taken so the mode check and the validator come from one
                    // snapshot, even if the listener replaces this.idm meanwhile.
                    IdentityManangementCache idm = this.idm;
                    // Still not external after the reload, so the expired local token is final and
                    // the caller gets 401.
                    if (idm.identityManagement != IdentityManagement.EXTERNAL_IDCS) {
                        audit.setFail("Invalid authorization token");

                        throw new RESTUnauthorizedException(
                                localizer.localize(new LocalizableMessage("Bearer token is invalid")),
                                RESTUnauthorizedException.UnauthorizedReason.ExpiredToken);
                    } else {

                        try {
                            // The validator is called with the token, true and the string
                            // "opa-hub/api", and the token's subject becomes the user id.
                            return idm.tokenValidator.validateAccessToken(bearerToken, true, "opa-hub/api").getSubject();

                        } catch (InvalidTokenException e1) {
                            LocalizableMessage error;
                            switch (e1.getReason()) {
                                case EXPIRED:

                                    //if it the session cookie then see if it paired with provided token
                                    OAuthTokenSessionWrapper w = WebUtil.getOAuthAccessTokenFromSession(request);
                                    // An expired token is still accepted when it equals the OAuth
                                    // token stored in the session and the exception carries the
                                    // parsed token; its subject is returned.
                                    if (w != null && w.token.equals(bearerToken) && e1.getToken() != null) {
                                        return e1.getToken().getSubject();
                                    }

                                    error = new LocalizableMessage("Bearer token has expired");
                                    break;

                                default:

                                    error = new LocalizableMessage("Bearer token is invalid");
                                    break;
                            }

                            audit.setFail("Invalid authorization token");
                            // Both expired and otherwise invalid tokens give 401 with reason
                            // ExpiredToken; only the localized message differs.
                            throw new RESTUnauthorizedException(localizer.localize(error), RESTUnauthorizedException.UnauthorizedReason.ExpiredToken);
                        }
                    }

                } catch (Exception ex) {
                    audit.setFail("Unable to validate bearer token");
                    throw new RESTInternalServerException(localizer.localize(new LocalizableMessage("Unable to validate bearer token")));
                }
            } finally {
                audit.commit();
            }
        }

        public Localizer getLocalizer(HttpServletRequest request) {
            return LocalizationFactory.getLocalizer(WebUtil.getLocale(request));
        }

        // refresh the cached identity management state
        private void setIdm() throws HubRuntimeException {

            IdentityManagementService idmService = ServiceLocator.getInstance().getIdentityManagementService();

            OAuthTokenValidator validator = null;
            IdentityManagement identityManagement = idmService.getIdentityManagement();

            if (identityManagement == IdentityManagement.EXTERNAL_IDCS) {
                validator = idmService.getIDCSConnection().getTokenValidator();
            }

            idm = new IdentityManangementCache(identityManagement, validator);

        }

        private void updateCORSWhiteListHandler(Map<String, Property> props) {

            // A missing key passes a null whitelist to CORSWhiteListHandler.
            String whitelist = props.containsKey(HUB_CORS_WHITELIST) ? props.get(HUB_CORS_WHITELIST).getStringValue() : null;
            this.corsWhiteListHandler = new CORSWhiteListHandler(whitelist);
        }

        /**
         * Immutable pair of mode and validator; the mode is required to be non-null, and the
         * validator is non-null only when setIdm saw EXTERNAL_IDCS.
         */
        class IdentityManangementCache {
            final IdentityManagement identityManagement;
            final OAuthTokenValidator tokenValidator;

            IdentityManangementCache(IdentityManagement identityManagement, OAuthTokenValidator tokenValidator) {
                this.identityManagement = Objects.requireNonNull(identityManagement);
                this.tokenValidator = tokenValidator;
            }
        }

        public ACSLogger getACSLogger() {
            return acsLogger;
        }

        /**
         * For documentation it returns a fixed template; otherwise it keeps the request URL
         * through "/opa-hub".
         */
        private String getAuthURL(boolean forDoco, HttpServletRequest request) {
            if (forDoco) {
                return "https://{your_site_interface}/opa-hub/api/12.2.17/auth";

            }

            final String url = request.getRequestURL().toString();

            // keep the request url up to and including "/opa-hub"
            return url.substring(0, url.indexOf("/opa-hub") + 8) + "/api/12.2.17/auth";
        }


        /**
         * Accepts the caller only when an authentication token is found in the request and its
         * CSRF token matches; either check failing returns null.
         */
        public String getExistingAuthorizedClientId(HttpServletRequest request) {
            try {
                AuthenticationToken auth = WebUtil.getAuthenticationToken(request);
                if (auth == null) {
                    return null;
                }

                if (!WebUtil.matchCSRFToken(request)) {
                    return null;
                }

                // Caching the token here lets getPermissionContext reuse it later in the same
                // request without another lookup.
                HubRequestContext requestContext = HubRequestContext.getCurrentContext();
                if (requestContext != null) {
                    requestContext.setCachedAuthenticationToken(auth);
                }

                return auth.getUserName();
            } catch (Exception e) {
                throw new RESTInternalServerException("error checking authorization");
            }

        }
    }


    /**
     * Authenticates the client id and secret, then issues a user token for the client's identifier
     * and returns its value.
     */
    public static String createClientCredentialAuthToken(String clientId, String clientSecret) {

        Localizer localizer = LocalizationFactory.getLocalizer(WebUtil.DEFAULT_LOCALE);
        Audit audit = new Audit(
                String.format("Acquired bearer token for '%s'", clientId),
                String.format("Cannot acquire bearer token for '%s'", clientId), AuditObjectType.BEARER_TOKEN, AuditOperation.READ);

        try {
            AuthenticationEntity client = ServiceLocator.getInstance().getUserService().authenticateAndGetClient(clientId, clientSecret);
            SecurityTokenService securityService = ServiceLocator.getInstance().getSecurityTokenService();
            SecurityToken token = securityService.issueUserToken(client.getIdentifier());


            // The success audit is committed only when a non-empty token value came back;
            // otherwise no audit is written and the value is still returned.
            if (client != null && token != null && (token.getTokenValue() != null) && (token.getTokenValue().length() > 0)) {
                audit.setAuthentication(client);
                audit.setSuccess();
                audit.commit();
            }
            return token.getTokenValue();
        } catch (LoginFailedException e) {
            audit.setAuthentication(clientId, Audit.getAuthenticationID(clientId), false);
            audit.setFail("Login failed");
            audit.commit();

            throw new RESTUnauthorizedException(localizer.localize(new LocalizableMessage("Login failed")), RESTUnauthorizedException.UnauthorizedReason.BasicAuthFailed);

        } catch (Exception e) {
            // Every other failure is mapped by createRESTException using the default locale.
            throw createRESTException(localizer, e);
        }
    }

    /**
     * Registers each supported API version on a new resource. Only 12.2.16 and 12.2.17 receive the
     * feature set, and 12.2.17 is marked as latest.
     */
    public static APIResource createApiResource(String servletPath, HubFeatureSet features) {
        APIResource apiResource = new APIResource(servletPath, null, API_TITLE);

        apiResource.addVersion(new HubRESTv12_2_6(apiResource));
        apiResource.addVersion(new HubRESTv12_2_8(apiResource));
        apiResource.addVersion(new HubRESTv12_2_10(apiResource));
        apiResource.addVersion(new HubRESTv12_2_12(apiResource));

        apiResource.addVersion(new HubRESTVersionResource(apiResource, new APIVersion("12.2.13")));
        apiResource.addVersion(new HubRESTVersionResource(apiResource, new APIVersion("12.2.14")));
        apiResource.addVersion(new HubRESTVersionResource(apiResource, new APIVersion("12.2.15")));
        apiResource.addVersion(new HubRESTVersionResource(apiResource, new APIVersion("12.2.16", features)));
        apiResource.addVersion(new HubRESTVersionResource(apiResource, new APIVersion("12.2.17", features)));
        apiResource.setLatestVersion("12.2.17");

        // Registered after the latest version is set, built from the feature set alone with no
        // version string.
        apiResource.addVersion(new HubRESTVersionResource(apiResource, new APIVersion(features)));

        return apiResource;
    }

    /**
     * Maps an exception to an HTTP error in a fixed order, so the more specific cases must stay
     * above the generic 500 fallback.
     */
    public static RESTException createRESTException(Localizer localizer, Exception e) {
        // If it is already a REST exception, return it
        if (e instanceof RESTException) {
            return (RESTException) e;
        }

        // If it is a JSON parse exception, return a bad request (400) response.
        // Note that this message is not translated.
        if ((Object) e instanceof JSONParseException) {
            return new RESTBadRequestException(e.getMessage());
        }

        if (e instanceof ProjectNotFoundException) {
            return new RESTNotFoundException();
        }

        // Checked before the generic displayable branch, so a permission failure becomes 403
        // instead of 500.
        if (e instanceof HubPermissionException) {
            return new RESTForbiddenException(localizer.localize(((DisplayableMessageException) e).getDisplayableMessage()));
        }

        String message;

        // Displayable exceptions get a localized message; any other exception uses its raw
        // message, which may be null.
        if (e instanceof DisplayableMessageException) {
            message = localizer.localize(((DisplayableMessageException) e).getDisplayableMessage());
        } else {
            message = e.getMessage();
        }

        String internalCode = null;
        // A ServiceCloudConnectorError passes its own code, and an InvalidCollectionsException
        // gets INVALID_WORKSPACE, for example a 500 carrying that code; every other exception has
        // no internal code.
        if (e instanceof ServiceCloudConnectorError) {
            ServiceCloudConnectorError error = (ServiceCloudConnectorError) e;
            internalCode = error.getErrorCode();
        } else if (e instanceof InvalidCollectionsException) {
            internalCode = "INVALID_WORKSPACE";
        }
        return new RESTInternalServerException(message, e, internalCode);
    }

    public static RESTException createRESTException(RESTRequest request, Exception e) {
        return createRESTException(request.getLocalizer(), e);
    }

    /**
     * Finds the authenticated entity for the request's auth type. Cookie and Basic look up the
     * user id with the internal system permission context. OAuthBearer looks up and records a
     * login under EXTERNAL_IDCS, and otherwise verifies the bearer token itself.
     */
    public static AuthenticationEntity getApiClient(RESTRequest request){
        AuthenticationEntity client;
        Audit audit = getCurrentAudit(request);
        try {
            client = null;
            switch (request.getAuthenticationType()) {
                case Cookie:
                    client = ServiceLocator.getInstance().getUserService().getAuthEntity(request.getUserId(), PermissionContext.getInternalSystemPermissionContext());
                    break;
                case OAuthBearer:
                    //Retrieve auth entity
                    if (ServiceLocator.getInstance().getIdentityManagementService()
                            .getIdentityManagement() == IdentityManagement.EXTERNAL_IDCS) {
                        client = ServiceLocator.getInstance().getUserService().getAuthEntityAndRecordLogin(request.getUserId());
                        break;
                    }
                    SecurityTokenService tokenService = ServiceLocator.getInstance().getSecurityTokenService();
                    client = tokenService.verifyClientToken(request.getAuthenticationToken(), true);

                    break;
                case Basic:
                    client = ServiceLocator.getInstance().getUserService().getAuthEntity(request.getUserId(), PermissionContext.getInternalSystemPermissionContext());
                    break;

            }
            // Auth types with no case above leave client null, which becomes 401 NoToken; an
            // entity that exists but is disabled gives 403.
            if (client == null) {
                // The audit is updated only when the request carries one, since getCurrentAudit
                // can return null.
                if (audit != null) {
                    audit.setFail("No authorization token");
                }
                throw new RESTUnauthorizedException(request.localize(new LocalizableMessage("You must be authenticated to access this service")), RESTUnauthorizedException.UnauthorizedReason.NoToken);
            } else if (!client.isEnabled()) {
                if (audit != null) {
                    audit.setAuthentication(client);
                    audit.setFail(String.format("API client '%s' is disabled", client.getIdentifier()));
                }
                throw new RESTForbiddenException(request.localize(new LocalizableMessage("Client is disabled")));

            }
        } catch (LoginTokenExpiredException ex) {
            if (audit != null) {
                audit.setFail("Authorization token has expired");
            }
            throw new RESTUnauthorizedException(request.localize(new LocalizableMessage("Bearer token has expired")), RESTUnauthorizedException.UnauthorizedReason.ExpiredToken);
        } catch (LoginFailedException e) {
            if (audit != null) {
                audit.setFail("API client has no permission or is disabled");
            }
            throw new RESTForbiddenException(request.localize(new LocalizableMessage("Client has no Hub permissions or is disabled")));
        } catch (HubRuntimeException | HubPermissionException ex) {
            if (audit != null) {
                audit.setFail("Cannot validate authorization token");
            }
            throw new RESTInternalServerException(request.localize(new LocalizableMessage("Unable to validate bearer token")));

        }
        return client;
    }

    /**
     * Displayable exceptions are localized through the request; any other exception gives its raw
     * message.
     */
    public static String localizeExceptionMessage(RESTRequest request, Exception ex) {
        if (ex instanceof DisplayableMessageException) {
            return request.localize(((DisplayableMessageException) ex).getDisplayableMessage());
        }
        return ex.getMessage();
    }

    /**
     * An Audits collection yields its current entry, a single Audit is returned as is, and
     * anything else gives null so callers skip auditing.
     */
    private static Audit getCurrentAudit(RESTRequest request) {
        IAudit audit = request.getAudit();
        if (audit instanceof Audits) {
            return ((Audits) audit).current();
        } else if (audit instanceof Audit) {
            return ((Audit) audit);
        }
        return null;
    }


}
