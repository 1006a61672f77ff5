/*
 * Reports a 401 authentication failure as a JSON error and adds a Bearer WWW-Authenticate
 * challenge whose error fields depend on the reason given. The challenge header is set before the
 * body is written, because writing the body commits the response.
 */
package com.oracle.determinations.web.rest.ex;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class RESTUnauthorizedException extends RESTException {

    private static final long serialVersionUID = 1L;

    /**
     * Why authentication failed; each value selects the challenge text sent back.
     */
    public enum UnauthorizedReason {
        ExpiredToken,
        InvalidToken,
        BasicAuthFailed,
        ClientNotFound,
        NoToken
    }

    String description;
    UnauthorizedReason reason;

    public RESTUnauthorizedException(String description, UnauthorizedReason reason) {
        super("Unauthorized: "+description);
        this.description = description;
        this.reason = reason;
    }

    @Override
    public void writeServletResponse(HttpServletResponse response) throws IOException {
        // ExpiredToken and InvalidToken both report invalid_token with different descriptions;
        // ClientNotFound and BasicAuthFailed share one auth_failed challenge; NoToken falls to the
        // default bare "Bearer" with no error fields.
        switch (reason) {
            case ExpiredToken:
                response.addHeader("WWW-Authenticate","Bearer "+
                        "error=\"invalid_token\","+
                        "error_description=\"The access token expired\"");
                break;
            case InvalidToken:
                response.addHeader("WWW-Authenticate","Bearer "+
                        "error=\"invalid_token\","+
                        "error_description=\"The access token is invalid\"");
                break;
            case ClientNotFound:
            case BasicAuthFailed:
                response.addHeader("WWW-Authenticate","Bearer "+
                        "error=\"auth_failed\","+
                        "error_description=\"Authentication failed\"");
                break;
            default:
                response.addHeader("WWW-Authenticate","Bearer");
                break;
        }
        writeJSONError(response, HttpServletResponse.SC_UNAUTHORIZED,
                "HTTP://www.w3.org/Protocols/rfc2616/rfc2616-sec10.html#sec10.4.2",
                "Unauthorized", description, getInternalCode());
    }
}
