package com.oracle.determinations.web.rest;

import com.oracle.determinations.util.json.JSONStringer;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.text.HTMLUtils;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;
import com.oracle.determinations.web.rest.ex.RESTException;
import com.oracle.determinations.web.rest.ex.RESTMethodNotAllowedException;
import com.oracle.determinations.web.util.WebUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * (Version 0)
 * Represents the Adapter for the Client User Agent requests/responses.
 * This implementation defines the "Classic Authorization via Form Submission" of Intelligent Advisor Hub REST APIs.
 */
public class OAuthRequestHandlerV0 implements OAuthRequestHandler {

    /**
     * Default/Common client id/secret OAuth 2.0 Authorization dialog template.
     * Uses Java MessageFormat compatible replaceable parameters
     * Parameter tokens:
     *  {0}: {@link String}, the Authorization Path
     */
    private static final String OAUTH_DIALOG_TEMPLATE =
        "<!DOCTYPE HTML><html><head><title>Intelligent Advisor Hub Authorization</title></head><body>"+
        "<form action='{0}' method='POST'>"+
        "grant_type: <input type='text' name='grant_type' value='client_credentials' readonly='readonly'/><br/>"+
        "client_id: <input type='text' name='client_id'/><br/>"+
        "client_secret: <input type='password' name='client_secret'/><br/>"+
        "<input type='submit' value='Get Token'/>"+
        "</form></body></html>";


    /**
     * Constructor.
     */
    public OAuthRequestHandlerV0() {
    }


    /**
     * Handles an authorization request: browser-style GET requests receive the login dialog,
     * POST requests receive a newly created token.
     * @param request The Servlet Request object.
     * @param response The Servlet Response object.
     * @param method The HTTP method of the request.
     * @param tokenDelegate The authentication delegator.
     * @throws IOException if a write error occurs
     */
    @Override
    public void handleAuthRequest(HttpServletRequest request, HttpServletResponse response, RESTRequest.Method method, RESTHttpServlet.AuthTokenDelegator tokenDelegate)
    throws IOException {
        // The Accept header may be null. For GET, a null header counts as a browser request. For
        // the token response, a null header means JSON.
        String acceptHeader = request.getHeader("Accept");

        // if no Accept header or browser-style header, then send login dialog handling it
        if ((method == RESTRequest.Method.GET) && ((acceptHeader == null) || (acceptHeader.contains("text/html")))) {
            // Only a GET with no Accept header, or one naming text/html, gets the form. A GET
            // asking for anything else, such as application/json, falls through to the 405 below.
            writeOAuthDialogPage(request, response);
        }
        else if (method != RESTRequest.Method.POST) {
            // Every non-POST request reaching this point is rejected with 405 and "POST" as the
            // allowed method, including a GET with a non-HTML Accept header.
            throw new RESTMethodNotAllowedException(tokenDelegate.localizeMessage(request, new LocalizableMessage("auth requests must be submitted via POST")), "POST");
        }
        else {
            writeOAuthToken(request, response, tokenDelegate, acceptHeader);
        }
    }


    /**
     * Writes the OAuth 2.0 login dialog page for an OAuth 2.0 client id/secret style authentication
     * @param request The Servlet Request object.
     * @param response The Servlet Response object.
     * @throws IOException if a write error occurs
     */
    protected void writeOAuthDialogPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control", "no-cache,no-store");
        response.setHeader("Expires", "-1");
        response.setHeader("Pragma", "no-cache");

        // this is the path to the authorization service entry point in the REST API
        StringBuilder urlPath = new StringBuilder();
        // The form action is built as the server path, then the context path, then the servlet
        // path, then "/auth". For example, context "/hub" and servlet "/api" give the server path
        // followed by "/hub/api/auth".
        urlPath.append(WebUtil.getServerPath(request));
        urlPath.append(request.getContextPath());
        urlPath.append(request.getServletPath());
        urlPath.append('/');
        urlPath.append("auth");

        // The path comes partly from the request, so it is HTML-encoded before it is put into the
        // form's action attribute.
        String dialog = StringUtils.format(OAUTH_DIALOG_TEMPLATE, HTMLUtils.encode(urlPath.toString()));

        try (OutputStream out = response.getOutputStream()) {
            // The bytes are encoded as UTF-8 to match the declared charset. Closing the stream
            // ends the response.
            out.write(dialog.getBytes(StandardCharsets.UTF_8));
        }
    }


    /**
     * Generates and writes a newly created OAuth 2.0 Bearer Authorization Token.
     * @param request The Servlet Request object.
     * @param response The Servlet Response object.
     * @param authDelegate The authentication delegator.
     * @param acceptHeader The "Accept" header from the servlet request
     * @throws IOException if a write error occurs
     * @throws RESTException as appropriate, e.g., 400 if bad/unsupported grant type is provided.
     */
    protected void writeOAuthToken(HttpServletRequest request, HttpServletResponse response,
            RESTHttpServlet.AuthTokenDelegator authDelegate, String acceptHeader)
    throws RESTException, IOException
    {
        // Any grant_type other than the two handled below, including a missing one, ends in a 400.
        String grantType = request.getParameter("grant_type");

        // rely on the current authorization delegate to create the new tokens and handle resp
        if ("client_credentials".equals(grantType)) {
            // A missing client_id or client_secret is passed on as null. Checking credentials is
            // left to the delegate.
            String clientId = request.getParameter("client_id");
            String clientPwd = request.getParameter("client_secret");
            // If the delegate throws here, nothing has been written yet, so the exception can
            // still become an error response.
            String newAccessToken = authDelegate.getClientCredentialAuthToken(clientId, clientPwd);
            int newTokenExpiry = authDelegate.getNewTokenExpirySeconds();
            writeOAuthResponseForClientCredentials(response, acceptHeader, newAccessToken, newTokenExpiry);

        }
        else if ("refresh_token".equals(grantType)) {
            String refreshToken = request.getParameter("refresh_token");
            // By contract, element 0 is the new access token and element 1 is the new refresh
            // token. Both are cast to String.
            Object[] newTokensData = authDelegate.processRefreshToken(refreshToken);

            // the first element is the new access token, the second the new refresh token
            String newAccessToken = (String)newTokensData[0];
            // The expiry reported is the delegate's lifetime for new access tokens. It is not tied
            // to the refresh token.
            int newAccessTokenExpiry = authDelegate.getNewTokenExpirySeconds();
            String newRefreshToken = (String)newTokensData[1];
            // The refresh response is always JSON, whatever the Accept header says.
            writeOAuthResponseForRefreshToken(response, newAccessToken, newRefreshToken, newAccessTokenExpiry);
        }
        else {
            // Nothing has been written when this is thrown, so the 400 can still be sent.
            throw new RESTBadRequestException(authDelegate.localizeMessage(request, new LocalizableMessage("Unsupported grant_type")));
        }
    }


    /**
     * Generates and writes an OAuth 2.0 response for Refresh Token Authorization.
     * @param response The Servlet Response object.
     * @param accessToken The new access token.
     * @param refreshToken The new refresh token.
     * @param expiresSeconds The number of seconds that the access token expires in.
     * @throws IOException if a write error occurs
     */
    protected void writeOAuthResponseForRefreshToken(HttpServletResponse response, String accessToken, String refreshToken, int expiresSeconds)
    throws IOException
    {
        String jsonResponse;
        // The string is taken inside the try block, before the stringer is closed.
        try (JSONStringer result = new JSONStringer()) {
            result.object();
            result.key("access_token").value(accessToken);
            result.key("token_type").value("Bearer");
            // expires_in is a whole number of seconds.
            result.key("expires_in").value(expiresSeconds);
            result.key("refresh_token").value(refreshToken);
            result.endObject();
            jsonResponse = result.toString();
        }
        response.setContentType("application/json");
        try (OutputStream out = response.getOutputStream()) {
            out.write(jsonResponse.getBytes(StandardCharsets.UTF_8));
        }
    }


    /**
     * Generates and writes an OAuth 2.0 response for Client Credentials Authorization.
     * @param response The Servlet Response object.
     * @param acceptHeader The "Accept" header from the servlet request
     * @param token The new authorization token.
     * @param expiresSeconds The number of seconds that the auth token expires in.
     * @throws IOException if a write error occurs
     */
    protected void writeOAuthResponseForClientCredentials(HttpServletResponse response, String acceptHeader, String token, int expiresSeconds)
    throws IOException
    {
        // quick catch for a browser
        String jsonResponse;
        // HTML is sent only when Accept names text/html and does not name application/json. For
        // example, "text/html,application/json" still gets JSON.
        if ((acceptHeader != null) && acceptHeader.contains("text/html") && !(acceptHeader.contains("application/json"))) {
            StringBuilder htmlResponse = new StringBuilder();
            htmlResponse.append("<!DOCTYPE HTML><html><head><title>");
            htmlResponse.append("Intelligent Advisor Hub").append(" Bearer Token");
            htmlResponse.append("</title></head><body>").append("Bearer ");
            // The token is HTML-encoded before it goes into the page. The HTML form leaves out
            // expires_in.
            htmlResponse.append(HTMLUtils.encode(token)).append("</body></html>");
            // In this branch the variable holds HTML, not JSON.
            jsonResponse = htmlResponse.toString();
            response.setContentType("text/html");
            // A charset is set explicitly only for HTML. Both branches write UTF-8 bytes.
            response.setCharacterEncoding("UTF-8");
        }
        else {
            try (JSONStringer result = new JSONStringer()) {
                result.object();
                result.key("access_token").value(token);
                result.key("token_type").value("Bearer");
                result.key("expires_in").value(expiresSeconds);
                result.endObject();
                jsonResponse = result.toString();
            }
            response.setContentType("application/json");
        }

        // write out the chars, and we're done
        try (OutputStream out = response.getOutputStream()) {
            out.write(jsonResponse.getBytes(StandardCharsets.UTF_8));
        }
    }
}
