/*
 * Turns runtime statistics events, given as JSON objects, into calls on the statistics service.
 * process reads event_name and hands the event to one handler per event kind. A StartNewSession
 * event creates session statistics and binds the session_uid to the new stats id. The authorise,
 * render and submit handlers look that binding up, so any of those events that arrives before its
 * start event is dropped with a warning. Finalised-assessment events create their own statistics
 * with no session binding, and product, function and role texts are mapped to enums, where an
 * unknown value raises a bad-request exception.
 */
package com.oracle.determinations.hub.web;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionProductType;
import com.oracle.determinations.hub.model.StatisticsAuthRole;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.StatisticsService;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.multitenant.Tenant;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;
import com.oracle.determinations.web.rest.ex.RESTException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RuntimeStatsHandler {
    private static final Logger log = LogManager.getLogger(RuntimeStatsHandler.class);

    private final ConfigPropertyService configPropertyService;
    private final StatisticsService statisticsService;

    /**
     * Expects params to hold a ServiceLocator at index 0; both services are fetched once here and
     * reused for every event this handler processes.
     */
    public RuntimeStatsHandler(Tenant tenant, Object[] params) {
        ServiceLocator serviceLocator = (ServiceLocator) params[0];
        this.configPropertyService = serviceLocator.getConfigPropertyService();
        this.statisticsService = serviceLocator.getStatisticsService();
    }

    /**
     * Uses deployment_identifier as given when present; otherwise joins deployment_name and
     * deployment_version with a colon, so name "Benefits" with version 3 becomes "Benefits:3". The
     * identifier is then resolved through RuntimeAuthenticatorServlet, and a null result tells
     * callers to drop the event.
     */
    private Integer getDeploymentVersionFromEvent(JSONObject event) {
        String deploymentIdentifier;
        if (event.has("deployment_identifier")) {
            deploymentIdentifier = event.getString("deployment_identifier");
        } else {
            String deploymentName = event.getString("deployment_name");
            deploymentIdentifier = deploymentName + ":" + event.getInt("deployment_version");
        }

        return RuntimeAuthenticatorServlet.tryGetDeploymentVersionFromIdentifier(deploymentIdentifier);
    }

    void processStartNewSessionEvent(JSONObject event) {
        String sessionUid = event.getString("session_uid");
        Integer deploymentVersionId = getDeploymentVersionFromEvent(event);
        // An unresolvable deployment means no statistics are created and nothing is reported back
        // to the caller.
        if (deploymentVersionId == null) {
            return;
        }

        SessionProductType productType = getProductTypeFromString(event.getString("product_type"));
        String productVersion = event.getString("product_version");
        SessionFunctionType functionType = getFunctionTypeFromString(event.getString("function_type"));
        String functionVersion = event.getString("function_version");
        Date createdDate = new Date(event.getLong("event_date"));

        // auth_role is optional: when absent the default "Anonymous" maps to ANONYMOUS, so the
        // role is only rejected when a value is sent that matches none of the four names.
        StatisticsAuthRole authRole = getAuthorizationRoleFromString(event.optString("auth_role", "Anonymous"));

        try {
            // Binding must follow initialisation because the later session events find their stats
            // only through this sessionUid to statsId binding; a service failure here is surfaced
            // as an internal server error rather than swallowed.
            long statsId = statisticsService._initialiseSessionStatistics(deploymentVersionId, productType, productVersion, functionType, functionVersion, authRole, createdDate);
            statisticsService.bindSessionUidToStats(sessionUid, statsId);
        } catch (HubRuntimeException e) {
            throw new RESTInternalServerException("Error updating stats with Authentication information", e);
        }
    }

    /**
     * The auth_id text is Base64-decoded and stored against the session with the AGENT role,
     * whatever role the start event carried. Any exception inside the try, including a decode
     * failure or a service error, is only logged, so authorisation is recorded on a best-effort
     * basis.
     */
    void processAuthorizeSessionEvent(JSONObject event) throws RESTException {
        log.debug("Authenticating session");
        String sessionUid = event.getString("session_uid");
        String authId = event.getString("auth_id");
        Date eventDate = new Date(event.getLong("event_date"));

        try {
            byte[] md5 = Base64.decode(authId);
            Long sessionId = statisticsService.getStatsForSessionUid(sessionUid);
            if (sessionId == null) {
                log.warn("Ignoring session authorise event. Existing statistics could not be found for sessionUid: " + sessionUid);
                return;
            }
            statisticsService._updateSessionStatisticsWithAuthentication(sessionId, StatisticsAuthRole.AGENT, md5, eventDate);
        } catch (Exception e) {
            log.warn("Encoding error encountered while logging autentication event", e);
        }
    }

    /**
     * The JSON fields are read inside the try, but only HubRuntimeException is caught, so other
     * exceptions still reach the caller of process.
     */
    void processRenderScreenEvent(JSONObject event) throws RESTException {
        log.debug("Handling session screen render event");
        try {
            String sessionUid = event.getString("session_uid");
            Date eventDate = new Date(event.getLong("event_date"));
            String screenId = event.getString("screen_id");

            Long sessionId = statisticsService.getStatsForSessionUid(sessionUid);
            if (sessionId == null) {
                log.warn("Ignoring session render event. Existing statistics could not be found for sessionUid: " + sessionUid);
                return;
            }
            statisticsService._updateSessionStatisticsWithScreenStart(sessionId, screenId, eventDate);
        } catch (HubRuntimeException e) {
            //best efforts, don't rethrow
            //TODO: localize this
            log.warn("Error recording screen event", e);
        }
    }

    /**
     * Fields are read before the try, and only HubServiceException from the lookup or update is
     * swallowed; the submit is otherwise recorded against the stats bound at session start.
     */
    void processSubmitScreenEvent(JSONObject event) throws RESTException {
        log.debug("Handling screen submit event for existing session");
        String sessionUid = event.getString("session_uid");
        Date eventDate = new Date(event.getLong("event_date"));
        String screenId = event.getString("screen_id");

        try {
            Long sessionId = statisticsService.getStatsForSessionUid(sessionUid);
            if (sessionId == null) {
                log.warn("Ignoring session render event. Existing statistics could not be found for sessionUid: " + sessionUid);
                return;
            }
            statisticsService._updateSessionStatisticsWithScreenSubmit(sessionId, screenId, eventDate);
        } catch (HubServiceException e) {
            //best efforts, don't re-throw
            //TODO: localize
            log.warn("Error recording submit screen event", e);
        }
    }

    void processAssessmentFinalisedEvent(JSONObject event) {
        log.debug("Handling assessment complete event");

        try {
            Integer deploymentVersionId = getDeploymentVersionFromEvent(event);
            if (deploymentVersionId == null) {
                return;
            }

            SessionProductType productType = getProductTypeFromString(event.getString("product_type"));
            String productVersion = event.getString("product_version");
            SessionFunctionType functionType = getFunctionTypeFromString(event.getString("function_type"));
            String functionVersion = event.getString("function_version");
            Date eventDate = new Date(event.getLong("event_date"));

            int casesRead = event.getInt("cases_read");
            // A reported value below 1, such as 0 or -2, is raised to 1, so each finalised event
            // adds at least one read case; casesProcessed and durationMillis pass through
            // unchanged.
            if (casesRead < 1) { //make sure at least one case is incremented even if the caller didn't report that
                casesRead = 1;
            }
            int casesProcessed = event.getInt("cases_processed");
            long durationMillis = event.getLong("duration_millis");

            // Each event creates a separate assessment statistics record; nothing is bound to a
            // session, so no later event can update it.
            statisticsService._initialiseAssessmentStatistics(deploymentVersionId, productType, productVersion, functionType,
                    functionVersion, eventDate, casesRead, casesProcessed, durationMillis);

        } catch (HubRuntimeException ex) {
            throw new RESTInternalServerException("Error recording batch event", ex);
        }
    }

    /**
     * Matching is exact and case-sensitive, so "web determinations" is rejected as a bad request;
     * a null argument would make the String switch throw NullPointerException.
     */
    private static SessionProductType getProductTypeFromString(String productType) throws RESTBadRequestException {
        switch (productType) {
            case "Web Determinations":
                return SessionProductType.WEB_DETERMINATIONS;
            case "Determinations Server":
                return SessionProductType.DETERMINATIONS_SERVER;
        }

        throw new RESTBadRequestException("Unknown product type " + productType);
    }

    /**
     * Same exact-match rule as the product mapping; the four accepted names map one-to-one onto
     * SessionFunctionType values.
     */
    private static SessionFunctionType getFunctionTypeFromString(String functionType) throws RESTBadRequestException {
        switch (functionType) {
            case "Interview":
                return SessionFunctionType.INTERVIEW;
            case "Answer":
                return SessionFunctionType.ANSWER;
            case "Assess":
                return SessionFunctionType.ASSESS;
            case "Batch":
                return SessionFunctionType.BATCH;
        }

        throw new RESTBadRequestException("Unknown function type " + functionType);
    }

    /**
     * Only reached with the event's auth_role or its "Anonymous" default, so an explicit but
     * unrecognised role fails the whole start event.
     */
    private static StatisticsAuthRole getAuthorizationRoleFromString(String authRole) throws RESTBadRequestException {
        switch (authRole) {
            case "Anonymous":
                return StatisticsAuthRole.ANONYMOUS;
            case "Agent":
                return StatisticsAuthRole.AGENT;
            case "Contact":
                return StatisticsAuthRole.CONTACT;
            case "Internal":
                return StatisticsAuthRole.INTERNAL;
        }

        throw new RESTBadRequestException("Unknown authorized role " + authRole);
    }

    /**
     * Requires event_name; the handlers' RESTException subclasses propagate from here, so the
     * caller decides how a failed event is answered.
     */
    public void process(JSONObject event) {

        String eventName = event.getString("event_name");
        switch (eventName) {
            case "SessionAuthorised":
                processAuthorizeSessionEvent(event);
                break;
            case "RenderScreen":
                processRenderScreenEvent(event);
                break;
            case "SubmitScreen":
                processSubmitScreenEvent(event);
                break;
            case "StartNewSession":
                processStartNewSessionEvent(event);
                break;
            // Both batch completion and service request completion are counted through the same
            // assessment-statistics path.
            case "BatchSessionFinalised":
            case "ServiceRequestFinished":
                processAssessmentFinalisedEvent(event);
                break;
            //Deliberately not handling other events
            default:
                // Any other event name is accepted and only logged, so new event kinds do not
                // cause errors.
                log.warn("Statistics event '" + eventName + "' unhandled");
        }
    }
}
