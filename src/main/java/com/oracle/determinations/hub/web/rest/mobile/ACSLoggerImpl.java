/*
 * Records actions from mobile REST requests through an action logger, one record per authenticated
 * request. logAction checks that a logger is present and enabled and that the request carries an
 * authentication token. If so, buildLogRecord fills a record from the request headers, the URL and
 * the token, and any failure is rethrown as an internal server error. getSessionId gives each HTTP
 * session a stable logging id, kept as a session attribute.
 */
package com.oracle.determinations.hub.web.rest.mobile;

import com.oracle.determinations.hub.encoding.Encoder;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.util.logging.LogRecord;
import com.oracle.determinations.util.logging.ActionLogger;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.web.rest.ACSLogger;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

public class ACSLoggerImpl implements ACSLogger {
    private final static String LOGGING_DEFAULT_PRODUCT = "opa-hub";
    private final static String LOGGING_MOBILE_SUBJECT = "opa-mobile";
    /**
     * The user name is joined with this fixed suffix before encoding, so the record never holds
     * the plain name.
     */
    private final static String LOGGING_USER_SALT = "1c5296da603a4d5f799cf6C096e6Cff9";

    private final static String REQUEST_HEADER_USER_AGENT = "User-Agent";
    private final static String REQUEST_HEADER_REFERRER = "Referer";
    private final static String REQUEST_HEADER_FORWARDED_FOR = "X-Forwarded-For";
    private final static String HEADER__OWD_PROXY_REMOTE = "X-OWD-Proxy-Remote-Address";

    private final ActionLogger actionLogger;
    private final Encoder encoder;

    public ACSLoggerImpl(ActionLogger actionLogger, Encoder encoder) {
        this.actionLogger = actionLogger;
        this.encoder = encoder;
    }

    @Override
    public void logAction(HttpServletRequest request, String verb) {
        // With no logger, or with logging disabled, the request is ignored without reading the
        // token.
        if (actionLogger != null && actionLogger.isEnabled()) {
            AuthenticationToken authToken = WebUtil.getAuthenticationToken(request);

            // Requests without a token are silently skipped rather than rejected.
            if (authToken != null) {
                try {
                    actionLogger.logAction(buildLogRecord(request, authToken, verb));
                } catch (Exception ex) {
                    throw new RESTInternalServerException("Failed to log mobile action", ex);
                }
            }
        }
    }

    private LogRecord buildLogRecord(HttpServletRequest request, AuthenticationToken authToken, String verb)
            throws HubEncodingException {
        LogRecord result = new LogRecord(LOGGING_DEFAULT_PRODUCT, "12.2.14.192", LOGGING_MOBILE_SUBJECT, verb);
        result.setDeploymentName("");
        // For example, user "alice" is encoded as the string "alice" followed directly by the
        // suffix.
        result.setObjectValue(encoder.encodeToString(authToken.getUserName() + LOGGING_USER_SALT));
        result.setSessionId(getSessionId(request));
        result.setIpSender(request.getRemoteAddr(), request.getHeader(HEADER__OWD_PROXY_REMOTE));
        result.setIpForwardedFor(request.getHeader(REQUEST_HEADER_FORWARDED_FOR));
        result.setUserAgent(request.getHeader(REQUEST_HEADER_USER_AGENT));
        result.setReferrer(request.getHeader(REQUEST_HEADER_REFERRER));
        result.setUrl(request.getRequestURL().toString());

        return result;
    }

    private String getSessionId(HttpServletRequest request) {
        // getSession() creates a session when the request has none, so this never sees a null
        // session.
        String sessionId = (String) request.getSession().getAttribute("opa.ACS-Session-ID");

        if (sessionId == null) {
            if (sessionId == null) {
                // nameUUIDFromBytes is name-based, so the same container session id always yields
                // the same value; stripping the dashes leaves 32 hex characters.
                sessionId = UUID.nameUUIDFromBytes(request.getSession().getId().getBytes()).toString().replace("-", "");
            }

            request.getSession().setAttribute("opa.ACS-Session-ID", sessionId);
        }

        return sessionId;
    }
}
