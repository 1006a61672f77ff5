/*
 * Builds one action-log record for each handled SOAP request and passes it to the given
 * ActionLogger. The SOAPAction picks the record's subject, verb and session ID. Interview calls
 * keep a session ID in a session attribute, so calls in one container session share it. Answer and
 * assess calls get a new random ID every time. A disabled logger or an unrecognised action writes
 * nothing.
 */
package com.oracle.determinations.server;

import com.oracle.determinations.engine.Version;
import com.oracle.determinations.util.logging.ActionLogger;
import com.oracle.determinations.util.logging.LogRecord;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ACSLogger
{
    private static final Logger log = LogManager.getLogger(ACSLogger.class);
    /**
     * Session attribute under which the derived interview session ID is kept between requests in
     * the same container session.
     */
    private static final String ACS_SESSION_ID_SESSION_KEY = "opa.ACS-Session-ID";
    private static final String REQUEST_HEADER_USER_AGENT = "User-Agent";
    private static final String REQUEST_HEADER_REFERRER = "Referer";
    private static final String REQUEST_HEADER_FORWARDED_FOR = "X-Forwarded-For";

    /**
     * A failure inside the logger is rethrown unchecked, so it fails the caller's request rather
     * than being swallowed.
     */
    public static void logSOAPRequest(SOAPServiceRequest request, String deploymentName, boolean assessApiEnabled, ActionLogger actionLogger)
    {
        // Nothing to do if logger is not in an usable state
        if (!actionLogger.isEnabled()) return;

        String soapAction = request.getSoapAction();

        String sessionId, subject, verb, object;

        // The branches are tested in order, and the third accepts any action under the server
        // prefix ending in "Assess". An answer-prefixed action that does not end in GetAnswer can
        // still land there if it ends in Assess.
        if (soapAction.startsWith("http://oracle.com/determinations/server/interview"))
        {
            sessionId = (String) request.getSessionAttribute(ACS_SESSION_ID_SESSION_KEY);

            // nameUUIDFromBytes is deterministic, so the same container session ID always gives
            // the same 32-hex-character ID, with dashes removed.
            if (sessionId == null)
            {
                // First interaction in session - generate a unique session ID
                // by converting the initial container-assigned session ID deterministically
                sessionId = UUID.nameUUIDFromBytes(request.getSessionId().getBytes()).toString().replace("-", "");

                // Save the session ID as a session attribute
                request.setSessionAttribute(ACS_SESSION_ID_SESSION_KEY, sessionId);
            }

            // Generate 'interview' record
            subject = "web-service";
            verb    = "interview";
            object  = null;
        }
        else if (soapAction.startsWith("http://oracle.com/determinations/server/answer")
            && soapAction.endsWith("GetAnswer"))
        {
            // A fresh random ID per call, so answer records share no session ID with each other.
            sessionId = UUID.randomUUID().toString().replace("-", "");

            // For when Assess API is enabled
            String apiType = assessApiEnabled ? "One" : null;

            // Generate 'answer' record
            subject = assessApiEnabled ? "assessment-api" : "web-service";
            verb    = "answer";
            // The object is "One" only when the Assess API is enabled, and null otherwise.
            object  = apiType;
        }
        else if (soapAction.startsWith("http://oracle.com/determinations/server")
            && soapAction.endsWith("Assess"))
        {
            sessionId = UUID.randomUUID().toString().replace("-", "");

            // For when Assess API is enabled
            String apiType = assessApiEnabled ? "One" : null;

            // Generate 'assess' record
            subject = assessApiEnabled ? "assessment-api" : "web-service";
            verb    = "assess";
            object  = apiType;
        }
        else
            // Unhandled SOAPAction
            return;

        // Now write the ACS log record
        LogRecord logRecord = new LogRecord("determinations-server", Version.VERSION_ID, subject, verb);
        logRecord.setDeploymentName(deploymentName);
        logRecord.setObjectValue(object);
        logRecord.setSessionId(sessionId);
        logRecord.setIpSender(request.getRemoteAddr(), null);
        logRecord.setIpForwardedFor(request.getHeader(REQUEST_HEADER_FORWARDED_FOR));
        logRecord.setUserAgent(request.getHeader(REQUEST_HEADER_USER_AGENT));
        logRecord.setReferrer(request.getHeader(REQUEST_HEADER_REFERRER));
        logRecord.setUrl(request.getRequestURL().toString());

        try
        {
            actionLogger.logAction(logRecord);
        }
        catch (Exception ex)
        {
            // The error is logged here before wrapping, so it is recorded even if the caller
            // discards the RuntimeException.
            log.error("error logging action", ex);

            throw new RuntimeException(ex);
        }
    }
}
