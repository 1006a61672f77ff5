/*
 * Starts or resumes interview sessions for a POSTed JSON array with one entry per deployment. The
 * constructor tears down any current session context and parses the body. It then resolves each
 * entry's rulebase and creates a local session context only for rulebases that use the JSON
 * interview. doSubmit walks the entries in order and appends to a single result array either a
 * frame URL, a started or resumed session, checkpoint options, or a fatal-error object. The
 * per-entry contexts it created are what getContext, mutatesSession and syncroniseChanges report
 * back to the framework, and a GET gets a 405 response.
 */
package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.connector.core.mapping.RulebaseMappingReader;
import com.oracle.determinations.engine.exceptions.RuleScriptException;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.DataAdaptorError;
import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.data.error.GenericError;
import com.oracle.determinations.interview.engine.data.error.RuleScriptError;
import com.oracle.determinations.interview.engine.data.error.SessionResumeError;
import com.oracle.determinations.interview.engine.exceptions.RulebaseNotFoundException;
import com.oracle.determinations.interview.web.common.exceptions.error.FourOhFourError;
import com.oracle.determinations.interview.web.common.exceptions.error.InvalidRequestError;
import com.oracle.determinations.interview.web.common.exceptions.error.LocaleNotSupportedError;
import com.oracle.determinations.interview.web.common.exceptions.error.NoActiveSessionError;
import com.oracle.determinations.interview.web.common.exceptions.error.TransactionError;
import com.oracle.determinations.interview.web.v2_0.controller.JSONController;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.controller.responses.JSONResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.interview.web.v2_0.error.OperationNotSupportedError;
import com.oracle.determinations.interview.web.v2_0.json.JSONDataWriter;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.feature.FeatureFlags;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONTokener;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.platform.controller.local.LocalSessionContext;
import com.oracle.determinations.web.platform.controller.local.SessionContextCache;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletRequest;
import com.oracle.determinations.web.util.WebUtil;
import com.w3c.encoding.URLUTF8Encoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JSONStartOrResumeAction extends Action {

    public static final String NAME = "JSONStartOrResumeSession";

    private static final Logger logger = LogManager.getLogger(JSONStartOrResumeAction.class);

     /**
      * One element per entry of the posted array, in array order; elements are filled during
      * construction and never replaced afterwards.
      */
     private final StartResumeRequest[] startOrResumeResquests;

    /**
     * Becomes true once any entry reaches the JSON-interview branch of doSubmit; isACSLoggable
     * returns it.
     */
    private boolean enableACSLog = false;

    public JSONStartOrResumeAction(SessionContextCache contextCache, WebDeterminationsServletContext servletCtx,
            WebDeterminationsServletRequest request) {
        super(contextCache, servletCtx, request);
        // Destroy the session on getting this request.
        try {
            // context is the session context the base class resolved for this request; it is
            // destroyed before any new contexts are made, so a start or resume always begins from
            // fresh contexts.
            if (context != null)
                contextCache.destroySession(context);
        } catch (NoActiveSessionError e) {
            logger.info("resume session called with a session ID that doesn't exist. Ignoring...");
        }
        // Only POST bodies are read; for any other method the request array is empty, so doSubmit
        // produces an empty result and getContext returns null.
        if (request.getMethod().equals("POST")) {
            // read in the parameters
            byte[] inputData;
            try {
                inputData = StreamUtils.readAll(request.getInputStream());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                throw new InvalidRequestError("Error reading request data,", "", "");
            }

            JSONArray jsonInputArray;
            try {
                // The whole body must be a JSON array; a single object or malformed text is
                // rejected as an invalid request rather than processed.
                jsonInputArray = new JSONArray(new JSONTokener(new ByteArrayInputStream(inputData)));
            } catch (Exception ex) {
                throw new InvalidRequestError("Request data is not a valid JSON Array.", "", "");
            }

            // create the sessions
            startOrResumeResquests = new StartResumeRequest[jsonInputArray.length()];
            try {
            for (int i = 0; i < jsonInputArray.length(); i++) {
                JSONObject startJSON = jsonInputArray.getJSONObject(i);

                // A missing deploymentName makes this throw, which reaches the RuntimeException
                // handler below and discards contexts made for earlier entries.
                String rbName = startJSON.getString("deploymentName");

                InterviewRulebase rb;
                try {
                    rb = servletCtx.getPolicyModelManager().getPolicyModel(request.getDeploymentNamespace(),
                            rbName, DeploymentService.INTERVIEW, true);
                } catch (RulebaseNotFoundException e) {
                    // A deployment that cannot be found is kept as a null rulebase rather than
                    // failing here; doSubmit raises the not-found error for that entry alone, so
                    // the other entries still run.
                    rb = null;
                }
                LocalSessionContext ctx = null;
                // Contexts are only created for JSON-interview rulebases; entries with a null or
                // non-JSON rulebase keep a null context, which every loop over the requests skips.
                if ((rb != null) && rb.useJSONInterview()) {
                    // In the Kubernetes mode the session id and URL context come from the entry's
                    // own JSON, so both keys are required there; otherwise the context is built
                    // from the servlet request.
                    if (FeatureFlags.KUBERNETES) {
                        String kubernetesSessionId = startJSON.getString("X-OWDSession");
                        String urlContextId = startJSON.getString("X-OWDURLContext");
                        ctx = contextCache.createContext(servletCtx, kubernetesSessionId,
                                request.getDeploymentNamespace(), request.hasSecureParam(), urlContextId);
                    } else {
                        ctx = contextCache.createContext(servletCtx, request);
                    }
                    ctx.setEmbeddedInterview(true);
                    // Enforced styling is disabled only when the key is present and true; an
                    // absent key leaves it enabled.
                    ctx.setDisabledEnforcedStyles(startJSON.has("disableEnforcedStyling")
                            && startJSON.getBoolean("disableEnforcedStyling"));
                    ctx.setDeprecatedAPIVersion(startJSON.optString("deprecatedAPIVersion", null));
                    ctx.getAdaptorCookieUpdater().setRequestCookies(request.getCookies());
                }
                startOrResumeResquests[i] = new StartResumeRequest(rb, startJSON, ctx);
            }
            } catch (RuntimeException e) {
                // Contexts already created for earlier entries are destroyed before the error propagates.
                for (StartResumeRequest r : startOrResumeResquests) {
                    // Null entries were never reached, and null contexts belong to non-JSON or
                    // missing rulebases, so neither has a session to destroy.
                    if (r != null && r.context != null)
                        contextCache.destroySession(r.context);
                }
                throw e;
            }

        } else {
            startOrResumeResquests = new StartResumeRequest[0];
        }

    }

    @Override
    Response doGetResource() {
        // GET is answered with a 405 status and an Allow: POST header, with the error serialised
        // in the same errors format as other JSON failures.
        FourOhFourError e = new FourOhFourError("This service is post only");
        logger.error(e.getMessage(), e);
        List<Error> errors = new ArrayList<>();
        errors.add(e);
        JSONResponse response = new JSONResponse(new JSONObject().put("errors", JSONDataWriter.writeErrors(servletCtx, errors)), 405);
        response.setHeader("Allow", "POST");
        return response;
    }

    @Override
    Response doSubmit() {
        JSONArray outJSON = new JSONArray();
        // Only the exact value proxy turns on adding the servlet session id to the response after
        // all entries are processed.
        boolean isProxyEmbed = "proxy".equals(request.getParameter("__embed"));
        // If we're not in microservice, just load any existing authorised user from the current session before it's terminated
        String authUser = (!FeatureFlags.KUBERNETES && (getContext() != null)) ? getContext().getAuthorizedUser() : null;
        for (StartResumeRequest r : startOrResumeResquests) {
            if (r.context != null) {
                r.context.setAuthorizedUser(authUser);
            }
        }

       
        // An index loop is used because i is quoted in the message built for a JSONException.
        for (int i = 0; i < startOrResumeResquests.length; i++) {
            StartResumeRequest req = startOrResumeResquests[i];
            LocalSessionContext ctx = req.context;
            String rbName = null;
            String locale = null;
            try {
                JSONObject startJSON = req.startJSON;
                rbName = startJSON.getString("deploymentName");

                // This is where a deployment not found during construction becomes an error,
                // turned by the catch below into a fatal-error object for this entry only.
                if (req.rb == null) {
                    throw new RulebaseNotFoundException(request.getDeploymentNamespace(), rbName, EnumSet.of(DeploymentService.INTERVIEW));
                }
                InterviewRulebase rb = req.rb;


                // A missing, null or empty locale falls back to the rulebase default; an explicit
                // one must be supported. For example, {"locale":""} uses the default, while an
                // unsupported value throws LocaleNotSupportedError.
                locale = (startJSON.has("locale") && !startJSON.isNull("locale")) ? startJSON.getString("locale") : null;
                if (StringUtils.isEmpty(locale)) {
                    locale = rb.getDefaultLocale();
                } else {
                    if (!rb.supportsLocale(locale))
                        throw new LocaleNotSupportedError(rbName, locale);
                }

                String op = startJSON.getString("operation");

                HashMap<String, String> startParams = new HashMap<>();
                String checkpointAction = null;
                // Both checkpoint keys are pulled out of the params so they are never forwarded as
                // ordinary start parameters; if both appear, whichever keySet yields last wins.
                if (startJSON.has("params") && !startJSON.isNull("params")) {
                    JSONObject paramsJSON = startJSON.getJSONObject("params");
                    for (String key : paramsJSON.keySet()) {
                        if (key.equals("__CHECKPOINT_ACTION") || key.equals("__AGENT_CHECKPOINT_ACTION")) {
                            checkpointAction = paramsJSON.getString(key);
                        } else {
                            startParams.put(key, paramsJSON.getString(key));
                        }
                    }
                }
                JSONObject seedData = startJSON.optJSONObject("seedData");
                // Non-JSON rulebases cannot start a session here; the entry instead gets a URL for
                // the interview page. The combined resumeCheckpointOrStartNew operation is
                // rejected for them.
                if (!rb.useJSONInterview()) {
                    if (op.equals("resumeCheckpointOrStartNew"))
                        throw new OperationNotSupportedError(startJSON.getString("operation"));

                    JSONObject august2016Interview = new JSONObject();
                    String contextPath = contextCache.getContextPath();

                    // The secure prefix must be added before the URI is generated so both start
                    // and resume URIs carry it.
                    if (request.hasSecureParam())
                        contextPath += "/secure";

                    String frameUrl;
                    String frameUrlParams = "";
                    if (op.equals("resume"))
                        frameUrl = URIUtils.generateResumeSessionUri(contextPath, rbName, locale);
                    else {
                        frameUrl = URIUtils.generateStartSessionUri(contextPath, rbName, locale);

                        // Checkpoint suffixes only apply to start URIs; a resume URI ignores the
                        // checkpoint action, and unrecognised values add no suffix.
                        if (checkpointAction != null) {
                            if (checkpointAction.equals("ignore")) {
                                frameUrl += "/ignorecheckpoint";
                            } else if (checkpointAction.equals("resume")) {
                                frameUrl += "/resumecheckpoint";
                            } else if (checkpointAction.equals("check")) {
                                frameUrl += "/checkcheckpoint";
                            }
                        }
                    }

                    // Every parameter is added with a leading ampersand, and the first one is
                    // later stripped when the query is attached. Seed data {"a":1} plus param x=y
                    // gives ?seedData=...&x=y.
                    if (seedData != null)
                        frameUrlParams += "&seedData=" + URLUTF8Encoder.encode(seedData.toString());

                    for (String key : startParams.keySet()) {
                        frameUrlParams += "&" + URLUTF8Encoder.encode(key) + "=" + URLUTF8Encoder.encode(startParams.get(key));
                    }

                    // The opauniqueuser value is taken from the HTTP request, not from the JSON
                    // entry.
                    String opaUniqueUser = request.getParameter("opauniqueuser");
                    if (opaUniqueUser != null && opaUniqueUser.length() > 0) {
                        frameUrlParams += "&opauniqueuser=" + URLUTF8Encoder.encode(opaUniqueUser);
                    }

                    if (frameUrlParams.length() > 0) {
                        frameUrl += "?" + frameUrlParams.substring(1);
                    }

                    august2016Interview.put("isAugust2016Interview", true);
                    august2016Interview.put("frameUrl", frameUrl);

                    outJSON.put(august2016Interview);
                } else {
                	// The current length marks where this entry's output object will land, so the
                	// Kubernetes session id can be attached to that object and not to an earlier
                	// entry's.
                	int outJSONPos = outJSON.length();
                    // Secure contexts always count as using cookies, whatever the entry requests.
                    boolean useCookies = ctx.isSecure() || (startJSON.has("useCookies") && startJSON.getBoolean("useCookies"));
                    enableACSLog = true;
                    if (op.equals("resumeCheckpointOrStartNew")) {
                        outJSON.put(handleResumeOrStartOperation(req));
                    } else if (op.equals("resume")) {
                        // Restart-on-failure options are offered only when the rulebase's mapping
                        // file names this one data source type; for all others a failed resume is
                        // reported as an error.
                        boolean askRestartOnFailure = "RightNow".equals(RulebaseMappingReader.getDataSourceType(rb.getMappingFile()));
                        tryResumeSession(outJSON, ctx, rb, request.getDeploymentNamespace(), locale, startJSON, startParams, askRestartOnFailure);

                    } else {
                        boolean hasCheckpoint = false;

                        // The three flags are whether a user is authorised, whether the caller
                        // asked to ignore checkpoints, and whether it asked to check or resume
                        // them.
                        if (StartSessionAction.shouldCheckForCheckpoint(ctx.getAuthorizedUser() != null, 
                        		checkpointAction != null && checkpointAction.equals("ignore"),
                        		checkpointAction != null && (checkpointAction.equals("check") || 
                        				checkpointAction.equals("resume")))) {

                            hasCheckpoint = ctx.checkpointAvailable(rb, startParams);
                        }

                        // With a checkpoint present, only an explicit resume action resumes it.
                        // Any other action returns checkpoint options so the caller can choose,
                        // even when the operation was start.
                        if (hasCheckpoint) {

                            if (checkpointAction != null && checkpointAction.equals("resume")) {
                                boolean askRestartOnFailure = "RightNow".equals(RulebaseMappingReader.getDataSourceType(rb.getMappingFile()));
                                tryResumeSession(outJSON, ctx, rb, request.getDeploymentNamespace(), locale, startJSON, startParams, askRestartOnFailure);
                            } else {
                                String reqUrl = WebUtil.getServerPath(request) + ctx.getVirtualContextPath();
                                String opaUniqueUser = request.getParameter("opauniqueuser");
                                outJSON.put(JSONController.getCheckpointOptions(ctx, reqUrl, opaUniqueUser, rbName,
                                		request.getDeploymentNamespace(), locale, startParams, seedData,
                                		ctx.isDisabledEnforcedStyles(), useCookies, false));
                            }
                        } else if (op.equals("start")) {
                            if (seedData != null) {
                                startParams.put("seedData", seedData.toString());
                            }

                            outJSON.put(JSONController.startSession(ctx, rbName, locale, startParams));
                        }
                    }
                	
                	// Return the kubernetes session identifier to the adaptor if cookies aren't being used.
            		if (FeatureFlags.KUBERNETES && !useCookies && (outJSON.length() > outJSONPos)) {
            				outJSON.getJSONObject(outJSONPos).put("interview-session", req.context.getUid());
            		}
                }

            } catch (Exception e) {
                // Errors are contained per entry: the failing entry gets a fatal-error object in
                // its slot and the loop continues with the next entry.
                logger.error(e.getMessage(), e);

                // print the errors in log if available.
                if (e instanceof TransactionError) {
                    // A TransactionError wraps several underlying errors, so each is logged
                    // separately, with a stack trace when the error is itself an exception.
                    for (Error transactionError : ((TransactionError) e).getResult().getErrors()) {
                        Exception errorException = transactionError instanceof Exception ? (Exception) transactionError : null;
                        if (errorException != null) {
                            logger.error(transactionError.getMessage(), errorException);
                        } else {
                            logger.error(transactionError.getMessage());
                        }
                    }
                }

                Error error;

                // Rule script exceptions keep their detailed form only when the debugger is
                // enabled; otherwise they fall through to a generic error carrying just the
                // message.
                if (e instanceof Error) {
                    error = (Error) e;
                } else if (servletCtx.isEnableDebugger() && e instanceof RuleScriptException) {
                    error = new RuleScriptError((RuleScriptException) e);
                } else if (e instanceof JSONException) {
                    error = new GenericError("Unexpected json for parameter set" + i + ": " + e.getMessage());
                } else {
                    error = new GenericError(e.getMessage());
                }
                outJSON.put(JSONController.getFatalError(servletCtx, rbName, request.getDeploymentNamespace(), locale, error));

                // The failed entry's context is destroyed so it does not stay behind as an
                // orphaned session.
                if (ctx != null)
                    contextCache.destroySession(ctx);
            }
        }

        JSONObject response = new JSONObject().put("result", outJSON);
        if(isProxyEmbed) {
            // Add the back end interview session.
            HttpSession currentSession = request.getSession(false);
            if(currentSession != null) {
                response.put("interview-session", currentSession.getId());
            }
        }

        return new JSONResponse(response);
    }

    /**
     * Resumes a checkpoint if the connector returns one, otherwise starts a new session. Unlike
     * doSubmit, it forwards every param, including checkpoint keys, and passes the entry's raw
     * locale rather than the defaulted or validated one.
     */
    private JSONObject handleResumeOrStartOperation(StartResumeRequest startResume) {
        JSONObject startJSON = startResume.startJSON;
        if (!startResume.rb.useJSONInterview())
            throw new OperationNotSupportedError(startJSON.getString("operation"));

        HashMap<String, String> params = new HashMap<>();
        if (startJSON.has("params")) {
            JSONObject paramsJSON = startJSON.getJSONObject("params");
            for (String key : paramsJSON.keySet()) {
                params.put(key, paramsJSON.getString(key));
            }
        }

        String seedData = startJSON.has("seedData") ? startJSON.getJSONObject("seedData").toString() : null;
        InputStream checkpointStream = null;

        // Any connector failure is treated the same as having no checkpoint, so the operation
        // falls back to starting a new session.
        try {
            checkpointStream = startResume.context.getCheckpointFromConnector(startResume.rb, params);
        } catch (Exception e) {
            // ignore error
        }

        if (checkpointStream != null) {
            try {
                return JSONController.resumeSession(startResume.context, startResume.rb, request.getDeploymentNamespace(),
                        startJSON.optString("locale"), checkpointStream, seedData, params);
            } finally {
                // The checkpoint stream is closed whether resumeSession returns or throws.
                StreamUtils.close(checkpointStream);
            }
        } else {
            if (seedData != null) {
                params.put("seedData", seedData);
            }
            return JSONController.startSession(startResume.context, startResume.rb.getName(), startJSON.optString("locale"),
                    params);
        }
    }

    /**
     * Resumes from the connector's checkpoint and appends the result to outJSON. If resuming fails
     * with exactly one SessionResumeError and askRestartOnFailure is set, it appends checkpoint
     * options with the final flag true instead. Every other failure propagates to doSubmit's
     * per-entry handler.
     */
    private void tryResumeSession(JSONArray outJSON, LocalSessionContext ctx, InterviewRulebase rb, String deploymentName, String locale, JSONObject startJSON, HashMap<String, String> startParams,
            boolean askRestartOnFailure) {
        JSONObject seedData = startJSON.has("seedData") ? startJSON.getJSONObject("seedData") : null;
        try {
            try (InputStream is = ctx.getCheckpointFromConnector(rb, startParams)) {
                outJSON.put(JSONController.resumeSession(ctx, rb, deploymentName, locale, is, seedData != null ? seedData.toString() : null, startParams));
            } catch (IOException ex) {
                TransactionResult result = new TransactionResult();
                result.addError(new DataAdaptorError("Error attempting to load checkpoint ", ex.getMessage()));
                throw new TransactionError("Error resuming session", result);
            }
        } catch (TransactionError ex) {
            TransactionResult result = ex.getResult();
            // Restart options are offered only when the failure is exactly one SessionResumeError.
            // Two errors, or one of another type, propagate unchanged.
            if (!askRestartOnFailure || result.getErrors().size() != 1 || !(result.getErrors().get(0) instanceof SessionResumeError))
                throw ex;

            String reqUrl = WebUtil.getServerPath(request) + ctx.getVirtualContextPath();
            String opaUniqueUser = request.getParameter("opauniqueuser");

            boolean useCookies = ctx.isSecure() || (startJSON.has("useCookies") && startJSON.getBoolean("useCookies"));

            outJSON.put(JSONController.getCheckpointOptions(ctx, reqUrl, opaUniqueUser, rb.getName(),
                    request.getDeploymentNamespace(), locale, startParams, seedData, ctx.isDisabledEnforcedStyles(), useCookies, true));
        }
    }

    @Override
    public boolean requiresInterview() {
        return false;
    }

    @Override
    public boolean requiresAuthentication() {
        // Authentication is required exactly when at least one entry created a session context,
        // because getContext reports those contexts.
        return getContext() != null;
    }

    @Override
    public boolean mutatesSession() {
        // True as soon as any entry has a context, since those contexts were created in the
        // constructor and must be persisted.
        for (StartResumeRequest p : startOrResumeResquests) {
            if (p.context != null)
                return true;
        }
        return false;
    }

    @Override
    public void syncroniseChanges() {
        // Every created context is synced, including those of entries that failed in doSubmit.
        for (StartResumeRequest r : startOrResumeResquests) {
            if (r.context != null)
                this.contextCache.syncSessionContext(r.context);
        }
    }

    @Override
    public SessionContext getContext() {
        // The first entry with a context stands in for the action's context; entries after it are
        // not visible through this method.
        for (StartResumeRequest p : startOrResumeResquests) {
            if (p.context != null)
                return p.context;
        }
        return null;
    }

    @Override
    public boolean isJSONAction() {
        return true;
    }


    @Override
    public boolean isACSLoggable() {
        return enableACSLog;
    }
    
    /**
     * Holds one posted entry with its resolved rulebase and its context, either of which may be
     * null. Construction and doSubmit share these by array index order.
     */
    private static class StartResumeRequest {
        private final InterviewRulebase rb;
        private final JSONObject        startJSON;
        private final LocalSessionContext context;

        public StartResumeRequest(InterviewRulebase rb, JSONObject startJSON, LocalSessionContext context) {
            this.rb = rb;
            this.startJSON = startJSON;
            this.context = context;
        }
    }
}
