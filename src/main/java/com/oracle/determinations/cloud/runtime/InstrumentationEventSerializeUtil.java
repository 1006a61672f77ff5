/*
 * Static helpers that build instrumentation events as JSONObject maps under the shared key
 * constants. createEventJson fills the common fields: name, product type, function type and
 * version, a fixed product version and the current time in epoch milliseconds. The five-argument
 * form also adds a hashed auth id for authorisation events. serializeDeployment and
 * serializeInterviewScreen then add rulebase and screen fields to an event already built.
 */
package com.oracle.determinations.cloud.runtime;

import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.instrumentation.InterviewAuthorisationEvent;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

public class InstrumentationEventSerializeUtil {

    public static final String EVENT_NAME = "event_name";
    public static final String EVENT_DATE = "event_date";
    public static final String PRODUCT_VERSION = "product_version";
    public static final String FUNCTION_VERSION = "function_version";
    public static final String FUNCTION_TYPE = "function_type";
    public static final String PRODUCT_TYPE = "product_type";
    public static final String DEPLOYMENT_NAME = "deployment_name";
    /**
     * Not written by any method here; serializeDeployment writes the deployment name and
     * identifier instead.
     */
    @Deprecated
    public static final String DEPLOYMENT_VERSION = "deployment_version";
    public static final String DEPLOYMENT_IDENTIFIER = "deployment_identifier";
    public static final String SESSION_UID = "session_uid";
    public static final String AUTH_ID = "auth_id";
    public static final String AUTH_ROLE = "auth_role";
    public static final String SCREEN_NAME = "screen_name";
    public static final String SCREEN_ID = "screen_id";
    public static final String SCREEN_TITLE = "screen_title";
    public static final String CASES_READ = "cases_read";
    public static final String CASES_PROCESSED = "cases_processed";
    public static final String DURATION_MILLIS = "duration_millis";

    public static final String PRODUCT_TYPE_WD = "Web Determinations";
    public static final String PRODUCT_TYPE_DS = "Determinations Server";

    public static final String FUNCTION_TYPE_INTERVIEW = "Interview";
    public static final String FUNCTION_TYPE_ANSWER = "Answer";
    public static final String FUNCTION_TYPE_ASSESS = "Assess";
    public static final String FUNCTION_TYPE_BATCH = "Batch";
    public static final String FUNCTION_TYPE_SWAGGER = "Swagger";

    public static final String AUTH_ROLE_ANONYMOUS = "Anonymous";
    public static final String AUTH_ROLE_CONTACT = "Contact";
    public static final String AUTH_ROLE_INTERNAL = "Internal";

    /**
     * Prefixed to every auth id before hashing, so the stored value is a digest of salt plus id
     * rather than of the id alone.
     */
    public static final String AUTH_ID_SALT = "7f4ead7eab1d4cfda2df0a66425024c2";

    /**
     * Values passed as eventName to createEventJson, which stores them unchanged under EVENT_NAME.
     */
    public static final String NEW_SESSION_EVENT_NAME = "StartNewSession";
    public static final String SESSION_AUTHORIZED_EVENT_NAME = "SessionAuthorised";
    public static final String RENDER_SCREEN_EVENT_NAME = "RenderScreen";
    public static final String SUBMIT_SCREEN_EVENT_NAME = "SubmitScreen";
    public static final String BATCH_SESSION_FINALISED = "BatchSessionFinalised";
    public static final String SERVICE_REQUEST_FINISHED_EVENT = "ServiceRequestFinished";

    /**
     * Adds fields to the given object and returns it; a null rulebase leaves the event unchanged
     * rather than failing.
     */
    public static JSONObject serializeDeployment(InterviewRulebase rulebase,
                                                 JSONObject eventJson) {
        if (rulebase != null) {
            eventJson.put(DEPLOYMENT_NAME, rulebase.getName()).
                           put(DEPLOYMENT_IDENTIFIER, rulebase.getIdentifier());
        }

        return eventJson;
    }
    
    /**
     * Requires a non-null screen with a non-null template, since the template id is read without a
     * check.
     */
    public static JSONObject serializeInterviewScreen(InterviewScreen screen,
                                                      JSONObject eventJson) {
        
        return eventJson.put(SCREEN_ID, screen.getTemplate().getId()).
                         put(SCREEN_NAME, screen.getName()).
                         put(SCREEN_TITLE, screen.getTitle());
    }

    /**
     * Concatenates the salt and the id, takes the MD5 digest of that string and stores it
     * Base64-encoded; a null id is concatenated as the text "null", so it still yields a digest.
     */
    public static JSONObject setMD5EncodedAuthId(String authId, JSONObject jsonObj) throws HubEncodingException {

        return jsonObj.putOnce(AUTH_ID, Base64.encodeToString(EncoderFactory.getMDEncoder("MD5").encodeToBytes(AUTH_ID_SALT + authId)));
    }

    public static JSONObject createEventJson(String eventName,
                                             String productType,
                                             String functionVersion,
                                             String functionType) throws HubEncodingException {

        // event_date is taken when this object is built.
        JSONObject eventJson = new JSONObject().
                                            put(EVENT_NAME, eventName).
                                            put(PRODUCT_TYPE, productType).
                                            put(FUNCTION_TYPE, functionType).
                                            put(FUNCTION_VERSION, functionVersion).
                                            put(PRODUCT_VERSION, "12.2.19.436").
                                            put(EVENT_DATE, System.currentTimeMillis());

        return eventJson;
    }

    /**
     * Same as the four-argument form, plus an auth_id field when the event is an
     * InterviewAuthorisationEvent; a null or other event adds nothing, since instanceof is false
     * for null.
     */
    public static JSONObject createEventJson(String eventName,
                                             String productType,
                                             String functionVersion,
                                             String functionType,
                                             InstrumentationEvent ie) throws HubEncodingException {

        JSONObject eventJson = createEventJson(eventName,
                                               productType,
                                               functionVersion,
                                               functionType);

        if(ie instanceof InterviewAuthorisationEvent) {
            eventJson = setMD5EncodedAuthId(((InterviewAuthorisationEvent)ie).getAuthId(), eventJson);
        }

        return eventJson;
    }
}
