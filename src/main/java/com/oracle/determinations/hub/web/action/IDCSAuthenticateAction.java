/*
 * Handles the browser's return from the OpenID Connect sign-in, and starts that sign-in when no
 * OAuth state cookie is present. submit reads a nonce and a redirect target from the state cookie.
 * With no nonce it redirects to the provider. Otherwise the nonce's suffix picks the path: '-ods'
 * passes the authorization code on to the redirect URL, '-provision' validates the tokens and sets
 * the user up as a hub administrator through authorizeIDCSProvisioning, and any other nonce signs
 * an existing user in through authorizeToken. Both helpers write to the one shared audit record,
 * which submit then completes.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.LoginFailedException;
import com.oracle.determinations.hub.exception.UserNotFoundException;
import com.oracle.determinations.hub.idcs.IDCSConnection;
import com.oracle.determinations.hub.idcs.OAuthCallException;
import com.oracle.determinations.hub.idcs.OAuthToken;
import com.oracle.determinations.hub.idcs.OAuthUtil;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.IdentityManagement;
import com.oracle.determinations.hub.model.OAuthTokenSessionWrapper;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.User;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.InvalidBase64DataException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IDCSAuthenticateAction extends Action {
    private static final Logger    log       = LogManager.getLogger(IDCSAuthenticateAction.class);
    public static final String     URI_MATCH = "idcs";
    /**
     * One audit record per action instance, shared by submit and both helpers; its generic
     * messages are replaced by name-specific ones once the authenticated user is known.
     */
    private Audit                  audit     = new Audit("Authorized user using IDCS connection",
                                               "Cannot authorize user using IDCS connection",
                                               AuditObjectType.USER, AuditOperation.AUTHENTICATE);

    public IDCSAuthenticateAction() {
        setAudit(audit);
    }

    @Override
    public void submit() throws ServletException, IOException {
        log.debug("IDCSAuthenticateAction called");

        AuthenticationToken auth = null;
        HttpServletRequest request = getRequest();
        HttpServletResponse response = getResponse();
        try {
            String nonce = null;
            String redirect = null;
            // The cookie holds the nonce in element 0 and the post-login redirect target in
            // element 1; when there is no cookie both stay null, which triggers a fresh sign-in
            // below.
            String[] state = WebUtil.getOAuthStateFromCookie(request);
            if (state != null) {
                nonce = state[0];
                redirect = (state[1] != null ? state[1] : redirect);
            }
            IDCSConnection idcsConnection;
            String uri;
            // No nonce means the sign-in has not started yet, so the user is sent to the provider
            // with a new random UUID and the web app root URL as the return address.
            if (nonce == null) {
                idcsConnection = ServiceLocator.getInstance()
                    .getIdentityManagementService().getIDCSConnection();
                uri = OAuthUtil.getRedirectToOAuthUri(idcsConnection, request,
                    response, WebUtil.getWebAppURL(request, "/", false),
                    UUID.randomUUID().toString());
                response.sendRedirect(uri);
                return;
            } else {
                // Validating
    
                boolean provisioning = nonce.endsWith("-provision");
                boolean ods = nonce.endsWith("-ods");
                boolean mobile = nonce.endsWith("-mobile");
    
                // The '-ods' flow does no validation here and only forwards the authorization
                // code, added as a 'code' parameter on the stored redirect URL.
                if (ods) {
                    // pass through request to the appropriate web page
                    String code = OAuthUtil.getCodeParam(request);
                    response.sendRedirect(WebUtil.addParameterToUrl(redirect,
                        "code", code));
                    return;
                }
    
                /*
                 * Sorting out OAuth
                 */
    
                idcsConnection = ServiceLocator.getInstance()
                    .getIdentityManagementService().getIDCSConnection(true);
                // The connection URL is added to the audit details only when a connection was
                // found; validation is still attempted either way.
                if (idcsConnection != null) {
                    audit.addDetail("url", idcsConnection.getUrl());
                }
                // A non-null result holds the ID token at index 0, the access token at 1 and the
                // refresh token at 2.
                OAuthToken[] tokens = OAuthUtil.validateOIDC(idcsConnection,
                    nonce, request);
                if (tokens != null) {
                    OAuthToken idToken = tokens[0];
                    OAuthToken accessToken = tokens[1];
                    OAuthToken refreshToken = tokens[2];
    
                    if (provisioning) {
                        authorizeIDCSProvisioning(accessToken, idToken,
                            idcsConnection, request, response);
                        // audit is managed within the authorizeIDCSProvisioning
                        // method
                    } else {
                        // The mobile flag is passed as recordTokens, so only '-mobile' sign-ins
                        // keep the access and refresh tokens in the session.
                        auth = authorizeToken(accessToken, idToken,
                            refreshToken, mobile, request, response);
                        // If no authentication token is produced, the user is sent back to the
                        // provider instead of to the redirect target.
                        if (auth == null) {
                            OAuthUtil.redirectToOAuth(idcsConnection, request,
                                response);
                            return;
                        }
                    }
    
                    // Both sign-in paths end here: the user goes to the redirect target from the
                    // cookie, and the audit is then completed.
                    response.sendRedirect(redirect);
                    String name = audit.getAuthenticationName();
                    // The messages are rewritten only for a non-empty authentication name, so an
                    // empty or missing name keeps the generic wording.
                    if (name != null && name.length() > 0) {
                        audit.overrideMessages(
                            String.format(
                                "Authorized user '%s' using IDCS connection",
                                name),
                            String.format(
                                "Cannot authorize user '%s' using IDCS connection",
                                name));
                    }
                    audit.setObjectID(audit.getAuthenticationID());
                    audit.setSuccess();
                    return;
                }
            }
            // Reached when token validation returned null, so the sign-in starts over with a new
            // random UUID.
            uri = OAuthUtil.getRedirectToOAuthUri(idcsConnection,
                request, response, WebUtil.getWebAppURL(request,
                    "/", false),UUID.randomUUID().toString());
            response.sendRedirect(uri);
            return;
        } catch (OAuthCallException | UserNotFoundException
            | LoginFailedException e) {
            // Sign-in failures are recorded on the audit and fall through to the 403 response
            // below, whereas the other two exception kinds are rethrown as ServletException.
            audit.setFail(e.getMessage());
            log.error("Login failed", e);
        } catch (HubRuntimeException e) {
            log.error("error authorizing user", e);
            throw new ServletException("Error getting authorizing user", e);
        } catch (InvalidBase64DataException e) {
            log.error("Error getting oauth state", e);
            throw new ServletException("Error getting oauth state", e);
        }
        // Reached only from the sign-in failure catch, because every other path has already
        // redirected, returned or thrown.
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
    }

    private void authorizeIDCSProvisioning(final OAuthToken accessToken,
        final OAuthToken idToken, final IDCSConnection connection,
        final HttpServletRequest request, final HttpServletResponse response)
        throws HubRuntimeException {

        AuthenticationToken auth;
        // The internal system context is used for every call in this method, because the user has
        // no hub session yet.
        PermissionContext ctx = PermissionContext
            .getInternalSystemPermissionContext();
        try {
            // The validated connection is saved as the external connection before the user is
            // looked up.
            ServiceLocator.getInstance().getIdentityManagementService()
                .updateIDCSConnection(IdentityManagement.EXTERNAL_IDCS,
                    connection,
                    ctx);

            /*
             * Removing cookie
             */

            WebUtil.clearOAuthStateFromCookie(request, response);

            /*
             * Getting user
             */

            UserService userService = ServiceLocator.getInstance()
                .getUserService();
            // The access token's subject is the user identifier; a missing user is created with no
            // extra attributes and then read back, so that the token below is built from the
            // stored user.
            User user = userService.getUser(accessToken.getSubject(), ctx);
            if (user == null) {
                // a "create user" on hub will check for user existence, but
                // there's not a lot of point in churning out the code to handle
                // a failure scenario that won't ever show up on the UI right
                // here, even more so as there's no offending user to get hold
                // of.
                userService.createUser(accessToken.getSubject(),
                    new HashMap<String, List<String>>(), null, null, true, false,
                    ctx);

                user = userService.getUser(accessToken.getSubject(), ctx);
            } else {

                /*
                 * Handles the case of a demoted admin
                 */

                if (!user.isHubAdmin()) {
                    // An existing user who signs in through the provisioning flow is restored to
                    // hub administrator if demoted.
                    user.setHubAdmin(true);
                    userService.updateAuthenticationEntityByIdentifier(
                        user.getIdentifier(), user, ctx);
                }
                if (!user.isEnabled()) {

                    /*
                     * Re-enabling previously disabled admin user allows user
                     * to authenticate. 0 is enable
                     */

                    userService.changeAuthenticationEntityStatus(
                        user.getIdentifier(), 0, ctx);
                }
            }
            // store the cached session state of the user for subsequence
            // requests/servlets.

            auth = AuthenticationToken.makeTokenForUser(user,
                idToken.getToken());
            audit.setAuthentication(auth);
            WebUtil.invalidateSession(request);
            WebUtil.setAuthenticationToken(request, response, auth);
        } catch (HubPermissionException e) {
            // The permission failure is recorded on the audit, then rethrown as
            // HubRuntimeException, which submit turns into a ServletException.
            audit.setFail(e);
            throw new HubRuntimeException("Error updating idcs connection");
        }
    }

    private AuthenticationToken authorizeToken(final OAuthToken accessToken,
        final OAuthToken idToken, final OAuthToken refreshToken,
        boolean recordTokens, final HttpServletRequest request,
        final HttpServletResponse response)
        throws LoginFailedException, HubRuntimeException, IOException {
        /*
         * Getting user
         */

        AuthenticationEntity authEntity = ServiceLocator.getInstance()
            .getUserService()
            .getAuthEntityAndRecordLogin(accessToken.getSubject());
        // The hub token is built from the stored authentication entity plus the raw ID token
        // string.
        AuthenticationToken auth = AuthenticationToken.makeTokenForUser(
            authEntity, idToken.getToken());
        audit.setAuthentication(auth);
        // The session is invalidated before the new authentication token is set, so the token is
        // written only after the old session is dropped.
        WebUtil.invalidateSession(request);
        WebUtil.setAuthenticationToken(request, response, auth);

        /*
         * Storing the IDCS tokens in the user's session
         */

        if (recordTokens) {
            // The access token is stored with its expiry date; the refresh token, when present, is
            // stored with a null expiry.
            WebUtil.setOAuthAccessTokenToSession(request,
                new OAuthTokenSessionWrapper(accessToken.getToken(),
                    accessToken.getExpiryDate()));

            if (refreshToken != null) {
                WebUtil.setOAuthRefreshTokenToSession(request,
                    new OAuthTokenSessionWrapper(refreshToken.getToken(), null));
            }
        }

        /*
         * Removing cookie
         */

        WebUtil.clearOAuthStateFromCookie(request, response);
        return auth;
    }
}
