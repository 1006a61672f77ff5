/*
 * Renders the landing page that a mobile client reaches after signing in, passing it the session
 * id, the user name and an access and refresh token pair through a Velocity template. Users not
 * flagged as mobile get the not-authorized template instead. With external IDCS identity
 * management the tokens are read from the OAuth tokens stored in the session, and the login cookie
 * and session are then cleared. Otherwise the security token service issues a fresh user token and
 * a long-term token. A hub runtime error while building the page is written back as a JSON fault.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.IdentityManagement;
import com.oracle.determinations.hub.model.OAuthTokenSessionWrapper;
import com.oracle.determinations.hub.model.SecurityToken;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.velocity.VelocityContext;

public class MobileLandingAction extends Action {

    private static final Logger log = LogManager.getLogger(MobileLandingAction.class);

    public static final String URI_MATCH = "mobile";
    private static final String successPageTemplate =
        "hub/templates/mobile_login_success.vm";
    private static final String notAuthorizedPageTemplate =
        "hub/templates/mobile_login_not_authorized.vm";

    @Override
    public void submit() throws ServletException, IOException {
        log.debug("mobile login landing called");
        AuthenticationToken auth = WebUtil.getAuthenticationToken(getRequest());
        HttpServletRequest request = getRequest();
        // The session id is read before any invalidation below, so in the IDCS branch the page
        // receives the id of the session that is then cleared.
        String jsessionId = request.getSession().getId();

        VelocityContext context = getTemplateEngine().initContext(getRequest());
        WebUtil.setWebResponseOK(getRequest(), getResponse());
        boolean isMobileUser = auth.isMobileUser();
        if (isMobileUser){
            context.put("jsessionid", jsessionId);
            context.put("username", auth.getUserName());
            try {

                if (ServiceLocator.getInstance()
                        .getIdentityManagementService()
                        .getIdentityManagement() == IdentityManagement.EXTERNAL_IDCS) {

                    OAuthTokenSessionWrapper accessToken = WebUtil.getOAuthAccessTokenFromSession(request);
                    OAuthTokenSessionWrapper refreshToken = WebUtil.getOAuthRefreshTokenFromSession(request);

                    // If either token is missing from the session, the cookie and session are
                    // cleared and the client is redirected to this same URI with no session, and
                    // no page is rendered.
                    if (accessToken == null || refreshToken == null) {
                        WebUtil.clearAuthUserCookie(request,getResponse());
                        WebUtil.invalidateSession(request);
                        getResponse().sendRedirect(
                            request.getRequestURI());
                        return;
                    }
                    context.put("accesstoken", accessToken.token);
                    // Seconds remaining come from the stored expiry. For example, an expiry 90,500
                    // ms from now gives 90, because integer division drops the remainder, and an
                    // expiry already passed gives a negative value.
                    long accessTokenExpiry = (accessToken.expiry.getTime() - System.currentTimeMillis()) / 1000; //seconds until access token expiry
                    context.put("accesstokenexpiry", accessTokenExpiry);
                    context.put("refreshtoken", refreshToken.token);

                    // The tokens are already in the template context, so the page still renders
                    // with them after the cookie and session are cleared.
                    WebUtil.clearAuthUserCookie(request,getResponse());
                    WebUtil.invalidateSession(request);
                } else {
                    SecurityToken accessToken = ServiceLocator.getInstance().getSecurityTokenService()
                        .issueUserToken(auth.getUserName());
                    // In this branch the expiry sent to the page is a fixed 1800 seconds and is
                    // not read from the issued token.
                    long accessTokenExpiry = 1800L; //seconds until access token expiry

                    SecurityToken refreshToken = ServiceLocator.getInstance().getSecurityTokenService()
                        .issueLongTermToken(auth.getUserName());

                    context.put("accesstoken", accessToken.getTokenValue());
                    context.put("accesstokenexpiry", accessTokenExpiry);
                    context.put("refreshtoken", refreshToken.getTokenValue());
                }

                getTemplateEngine().evaluate(successPageTemplate, context, getResponse());
            } catch (HubRuntimeException ex) {
                try {
                    JSONUtil.writeJsonFault(this.getResponse(), ex, this.getLocalizer());
                } catch (IOException ex2) {
                    log.warn("error writing json fault. Error logged but ignored", ex2);
                }
            }
        } else {
            getTemplateEngine().evaluate(notAuthorizedPageTemplate, context, getResponse());
        }
    }
}
