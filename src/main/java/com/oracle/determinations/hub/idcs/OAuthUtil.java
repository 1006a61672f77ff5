package com.oracle.determinations.hub.idcs;

import com.oracle.determinations.hub.exception.LoginFailedException;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.StringUtils;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility for helping with OAuth functionality 
 *
 */
public class OAuthUtil {

    private static final Logger log = LogManager.getLogger(OAuthUtil.class);
    
    // Standard OIDC scope.
    public static final String OPEN_ID_SCOPE = "openid";
    
    public static final String HUB_API_SCOPE = "opa-hub/api";
    public static final String HUB_OPM_SCOPE = "opa-hub/opm";
    public static final String DETERMINATIONS_SERVER_SCOPE = "determinations-server";
    public static final String HUB_MOBILE_SCOPE = "opa-hub/mobile";
    
    public static final String OFFLINE_ACCESS_SCOPE = "offline_access";
    
    // Page that refreshes to the url substituted for {0}
    private static final String REDIRECT_PAGE = 
        "<!DOCTYPE html>" +
            "<html lang=\"en-US\">" +
            "<head>" +
            "    <title>Oracle Policy Automation Hub</title>" +
            "    <META HTTP-EQUIV=\"Cache-Control\" CONTENT=\"no-cache, no-store,  must-revalidate\"/>" +
            "    <meta HTTP-EQUIV=\"REFRESH\" content=\"0; url={0}\">" +
            "    <style type=\"text/css\">" +
            "        body {" +
            "            font-family: Helvetica, Arial, Verdana, sans-serif;" +
            "            font-size: 10pt;" +
            "        }" +
            "    </style>" +
            "</head>" +
            "<body>" +
            "    <p>Redirecting you to <a href=\"{0}\">Mobile Login</a></p>" +
            "</body>" +
        "</html>";
    
    /**
     * Gets the 'code' query parameter from the OAuth callback
     * @param request http request
     * @return can be null
     */
    public static final String getCodeParam(HttpServletRequest request) {
        return request.getParameter("code");
    }
    
    /**
     * Returns three entries: the two tokens checked by the validator in the order it gives them,
     * then the refresh token or null. Returns null when the request carries neither a code nor an
     * error parameter.
     */
    public static OAuthToken[] validateOIDC(IDCSConnection idcsConnection, String nonce, 
            HttpServletRequest request) throws LoginFailedException, OAuthCallException,
            IOException {
        // Only checked when assertions are enabled; the nonce is passed on to the validator
        // unchanged.
        assert nonce != null;

        // The code is passed as a query parameter
        String code = getCodeParam(request);
        if (!StringUtils.isEmpty(code)) {
            
            JSONObject json = idcsConnection.getAccessTokenFromCode(code);
            String accessToken = json.getString("access_token");
            String idToken = json.getString("id_token");
            OAuthToken refreshToken = null;
            // The token response need not contain a refresh token, so the third slot stays null
            // when it is absent.
            if (json.has("refresh_token")) {
                String refreshTokenString = json.getString("refresh_token");
                refreshToken = new OAuthToken(OAuthToken.TokenType.REFRESH_TOKEN, refreshTokenString);
            }
            OAuthToken[] tokens = idcsConnection.getTokenValidator().validateOpenIdTokenResponse(
                    idToken, accessToken, nonce);
            
            return new OAuthToken[] {
                tokens[0],
                tokens[1],
                refreshToken
            };
            
        } else {
            String error = request.getParameter("error");
            String errorDescription = request.getParameter("error_description");
            // An error parameter without a code fails the login; with neither, the method falls
            // through and returns null.
            if (error != null) {
                log.error("OAuth error error: " + error + " description: " + errorDescription);
                throw new LoginFailedException("OAuth error error: " + error + " description: " + errorDescription);
            }
        }

        
        // Callers must treat null as "not an OAuth callback" rather than a failed login.
        return null;
    }
    
    public static void redirectToOAuth(IDCSConnection idcsConnection, 
            HttpServletRequest request, HttpServletResponse response) throws IOException {
        
        String uri = getRedirectToOAuthUri(idcsConnection, request, response, null);
        response.sendRedirect(uri);
    }   
    
    /**
     * Same as redirectToOAuth, but the nonce gets the "-mobile" suffix and the client receives a
     * 200 page that refreshes to the authorize url.
     */
    public static void redirectToOAuthMobileFix(IDCSConnection idcsConnection, 
            HttpServletRequest request, HttpServletResponse response) throws IOException {
        
        String url = getRedirectToOAuthUri(idcsConnection, request, response, "-mobile");
        
        // The status must be set before the body is written; once the writer flushes, it can no
        // longer change.
        WebUtil.setWebResponseOK(response);
        
        // Answer with a page that refreshes to the OAuth url instead of an HTTP redirect
        response.getWriter().write(REDIRECT_PAGE.replace("{0}", url));
    }
    
    /**
     * Generates the uri for redirecting the user to OIDC
     * @param idcsConnection the IDCS connection
     * @param request the attempted access request
     * @param response the response
     * @param nonceAppend if set this is appended to the nonce.
     * @return the authorize url
     */
    public static String getRedirectToOAuthUri(IDCSConnection idcsConnection, 
            HttpServletRequest request, HttpServletResponse response, String nonceAppend) {
        String nonce = UUID.randomUUID().toString();
        // A random UUID, so 36 characters, plus "-mobile" gives a 43-character nonce.
        nonce = nonceAppend != null ? nonce + nonceAppend : nonce;
        
        // Path of the request url from the context path onward
        String redirect = request.getRequestURI();
        redirect = redirect.substring(redirect.indexOf(request.getContextPath()));
                
        WebUtil.setOAuthStateCookie(request, response, nonce, redirect);
        return getRedirectToOAuthUri(idcsConnection, request, response, redirect, nonce);
    }
    
    /**
     * Stores the nonce and redirect in the state cookie, then builds the authorize url for the
     * given nonce with the extra scopes.
     */
    public static String getRedirectToOAuthUri(IDCSConnection idcsConnection, 
            HttpServletRequest request, HttpServletResponse response, String redirect,
            String nonce) {
        
        // Store the nonce and redirect target in the OAuth state cookie
        WebUtil.setOAuthStateCookie(request, response, nonce, redirect);
        
        String[] addScope = getAdditionalScopes(idcsConnection, request.
                getServletPath(), request.getPathInfo());
        
        String uri = idcsConnection.getAuthorizeUrl(nonce, addScope);
        
        return uri;
    }

    /**
     * Get scopes required depending on the servlet.
     * @param idcsConnection the IDCS connection
     * @param servlvetPath the path for the servlet
     * @param pathInfo the path within the servlet
     * @return the scopes requested in addition to the OIDC scopes
     */
    public static String[] getAdditionalScopes(IDCSConnection idcsConnection, 
            String servlvetPath, String pathInfo) {

        // The audience is joined to each scope with no separator added. An audience of "aud/"
        // gives "aud/opa-hub/api" and "aud/determinations-server".
        return new String[] {
            idcsConnection.getAudience() + HUB_API_SCOPE,
            
            idcsConnection.getAudience() + DETERMINATIONS_SERVER_SCOPE
        };
    }
   
}
