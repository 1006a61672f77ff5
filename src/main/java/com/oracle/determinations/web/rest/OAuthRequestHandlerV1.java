package com.oracle.determinations.web.rest;

import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.text.HTMLUtils;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;
import com.oracle.determinations.web.rest.ex.RESTException;
import com.oracle.determinations.web.util.WebUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * (Version 1 and up)
 * Represents the revision of the Adapter for the Client User Agent requests/responses.
 * This implementation defines the "Restricted Authorization" of Intelligent Advisor Hub REST APIs.
 */
public class OAuthRequestHandlerV1 extends OAuthRequestHandlerV0 {

    /**
     * Default/Common client id/secret OAuth 2.0 Authorization dialog template.
     * Uses Java MessageFormat compatible replaceable parameters
     * Parameter tokens:
     *  {0}: {@link String}, the Authorization Path
     */
    protected static final String OAUTH_DIALOG_TEMPLATE =
        "<!DOCTYPE HTML><html><head><title>Intelligent Advisor Hub Authorization</title></head><body>"+
        "<form action=\"{0}\" method=\"POST\">"+
        "grant_type: <input type=\"text\" name=\"grant_type\" value=\"client_credentials\" readonly=\"readonly\" /><br />"+
        "client_id: <input type=\"text\" name=\"client_id\" /><br />"+
        "client_secret: <input type=\"password\" name=\"client_secret\" /><br />"+
        "<input type=\"submit\" value=\"Get Token\" />"+
        "</form></body></html>";


    /**
     * Constructor.
     */
    public OAuthRequestHandlerV1() {
    }


    /**
     * Generates and writes a newly created OAuth 2.0 Bearer Authorization Token.
     * @param request The Servlet Request object.
     * @param response The Servlet Response object.
     * @param authDelegate The authentication delegator.
     * @param acceptHeader The "Accept" header from the servlet request
     * @throws IOException if a write error occurs
     * @throws RESTBadRequestException if the URL contains client password information
     * @throws RESTException as appropriate, e.g., 400 if bad/unsupported grant type is provided.
     */
    @Override
    protected void writeOAuthToken(HttpServletRequest request, HttpServletResponse response,
            RESTHttpServlet.AuthTokenDelegator authDelegate, String acceptHeader)
    throws RESTException, IOException
    {
        // for security we don't allow the creation of a token from a URL with user/pass in it
        String queryString = request.getQueryString();
        // This is a plain substring test on the raw query string, so "a=1&client_id=x" is
        // rejected, as is any name ending in "client_id=". It applies to every grant type and runs
        // before super reads parameters, which may merge query and body values.
        if ((queryString != null) && ((queryString.contains("client_id=")) || queryString.contains("client_secret="))) {
            // The 400 is thrown before any token is created or anything is written.
            throw new RESTBadRequestException(authDelegate.localizeMessage(request, new LocalizableMessage("Passing client_id or client_secret in the URL is not allowed")));
        }

        // write the token in the super
        super.writeOAuthToken(request, response, authDelegate, acceptHeader);
    }


    /**
     * Writes the OAuth 2.0 login dialog page for an OAuth 2.0 client id/secret style authentication
     * @param request The Servlet Request object.
     * @param response The Servlet Response object.
     * @throws IOException if a write error occurs
     */
    @Override
    protected void writeOAuthDialogPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The superclass method is not called, so the no-cache headers have to be set here too.
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control", "no-cache,no-store");
        response.setHeader("Expires", "-1");
        response.setHeader("Pragma", "no-cache");

        // this is the path to the authorization service entry point in the REST API
        StringBuilder urlPath = new StringBuilder();
        urlPath.append(WebUtil.getServerPath(request));
        urlPath.append(request.getContextPath());
        urlPath.append(request.getServletPath());
        // Unlike V0, the form posts back to the same path the GET arrived on, not to a fixed
        // "/auth" segment.
        urlPath.append(request.getPathInfo());

        // Static fields are not overridden, so this resolves to V1's double-quoted template.
        // Keeping this override is what makes V1 pages use it.
        String dialog = StringUtils.format(OAUTH_DIALOG_TEMPLATE, HTMLUtils.encode(urlPath.toString()));
        try (OutputStream out = response.getOutputStream()) {
            out.write(dialog.getBytes(StandardCharsets.UTF_8));
        }
    }
}
