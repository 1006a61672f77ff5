/*
 * Starts a new chat interview session and returns its first payload. The constructor discards any
 * session context the request already has, ignoring a NoActiveSessionError, then creates a fresh
 * context and copies the request cookies into it. doSubmit resolves the API version from the URI,
 * loads the named policy model for the chat service, picks a locale, collects seed data and
 * parameters from the JSON body, starts the interview and returns JSONChatController.start output.
 * On a version error or a RuntimeException it destroys the new context through
 * destroySessionContext before returning the error response; a failed interview start instead
 * calls destroySession on the context itself.
 */
package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.PolicyModelManager;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.web.common.exceptions.error.FourOhFourError;
import com.oracle.determinations.interview.web.common.exceptions.error.HTTPResponseError;
import com.oracle.determinations.interview.web.common.exceptions.error.InvalidRequestError;
import com.oracle.determinations.interview.web.common.exceptions.error.NoActiveSessionError;
import com.oracle.determinations.interview.web.v2_0.controller.responses.JSONResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.interview.web.v2_0.json.JSONDataWriter;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONTokener;
import com.oracle.determinations.web.platform.controller.local.JSONChatController;
import com.oracle.determinations.web.platform.controller.local.SessionContextCache;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletRequest;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JSONChatStartSessionAction extends Action
{
    public final static String NAME = "JSONChatStart";

    private static final Logger logger = LogManager.getLogger(JSONChatStartSessionAction.class);

    /**
     * Stands in for the "latest" version in the URI and is stored on the context like any explicit
     * version.
     */
    private static final String latestAPIVersion = "12.2.15";

    JSONChatStartSessionAction (SessionContextCache contextCache, WebDeterminationsServletContext servletCtx, WebDeterminationsServletRequest request)
    {
        super(contextCache, servletCtx, request);

        // Any session already bound to the request is dropped, so a start request always begins
        // from a clean context.
        try
        {
            if (context != null)
            {
                contextCache.destroySession(context);
            }
        }
        catch (NoActiveSessionError ex)
        {
            logger.info("resume session called with a session ID that doesn't exist. Ignoring...");
        }

        // From here context is the freshly created one that doGetResource and doSubmit use.
        context = contextCache.createContext (servletCtx, request);
        context.getAdaptorCookieUpdater().setRequestCookies(request.getCookies());
    }

    @Override
    Response doGetResource ()
    {
        HTTPResponseError e = new HTTPResponseError("This service is post only", 405);
        logger.info (e.getMessage(), e);
        Response response = new JSONResponse (context, e, 405);
        response.setHeader ("Allow", "POST");
        return response;
    }

    @Override
    public Response doSubmit ()
    {
        Response response;

        URI uri = request.getInterviewRequestURI();

        String apiVersion;

        // Only the listed versions are accepted. For example, "12.2.14" is kept as is, "latest"
        // becomes "12.2.15", and "12.2.13" yields a 400 and the new context is destroyed.
        switch (uri.getApiVersion())
        {
            case "12.2.14":
            case "12.2.15":
                apiVersion = uri.getApiVersion ();
                break;
            case "latest" :
                apiVersion = latestAPIVersion;
                break;
            default:
                response = new JSONResponse (context, new InvalidRequestError("This API does not have that specified version. Try 'latest' or specify a valid version.", ""), 400);
                destroySessionContext();
                return response;
        }


        // Stored so later chat requests can check it; JSONChatInvestigateAction reads it to allow
        // "get-session".
        context.setChatApiVersion(apiVersion);


        try
        {

            PolicyModelManager rbService = context.getServletContext().getPolicyModelManager();
            String rulebase = uri.getRulebase();

            // An empty rulebase name goes to the else branch and throws a FourOhFourError, which
            // the RuntimeException handler below turns into the response.
            if (rulebase.length() > 0)
            {
                InterviewRulebase rb;

                try
                {
                    rb = rbService.getPolicyModel (request.getDeploymentNamespace(), rulebase, DeploymentService.CHATSERVICE, true);
                }
                catch (Exception ex)
                {
                    logger.error(ex);
                    // Any load failure becomes a 404 that includes the underlying message; the
                    // handler below then destroys the context.
                    throw new FourOhFourError("Can not load rulebase \"" + rulebase + "\": " + ex.getMessage());
                }

                String locale = uri.getLocale();

                // A missing, empty or unsupported locale falls back to the policy model's default;
                // for example "fr" on a model without French uses the default locale.
                if ((locale == null) || (locale.equals("")) || (! rb.supportsLocale(locale)))
                {
                    locale = rb.getDefaultLocale();
                }

                JSONObject config;

                try
                {
                    // The body must be a JSON object; anything else is reported as an invalid
                    // request.
                    config = new JSONObject (new JSONTokener(request.getInputStream()));
                }
                catch (Exception ex)
                {
                    throw new InvalidRequestError("Request data is not a valid JSON Object.", "", "");
                }

                String seedData = null;

                HashMap<String, String> sessionParams = new HashMap<String, String>();

                if (config.has("seedData"))
                {
                    // Seed data is passed on as the JSON text of the "seedData" object under the
                    // same key.
                    seedData = config.getJSONObject(("seedData")).toString();

                    sessionParams.put("seedData", seedData);
                }

                if (config.has("params"))
                {
                    JSONObject paramsJSON = config.getJSONObject("params");

                    // Each params value is read as a string and added after seedData, so a params
                    // entry named "seedData" replaces the seed data text.
                    for (String key : paramsJSON.keySet())
                    {
                        sessionParams.put(key, paramsJSON.getString(key));
                    }

                }

                TransactionResult result = context.startNewInterview(rb.getName(), locale, sessionParams);

                if (!result.isSuccess())
                {
                    // A failed start returns 500 with the engine's errors and ends the session
                    // through the context before returning.
                    response = new JSONResponse (new JSONObject().put("errors", JSONDataWriter.writeErrors(context, result.getErrors())), 500);
                    context.destroySession();

                    return response;
                }

                JSONObject jsonResponse = JSONChatController.start(request, context);
                response = new JSONResponse(jsonResponse);

            }
            else
            {
                throw new FourOhFourError("No rulebase specified");
            }
        }
        catch (RuntimeException ex)
        {
            // getErrorResponse, inherited from Action, builds the response from the exception; the
            // context is destroyed afterwards so the failed session does not stay in the cache.
            response = getErrorResponse(ex);
            destroySessionContext();
        }
        return response;
    }

    /**
     * The interview is created by this action, so none has to exist beforehand.
     */
    @Override
    public boolean requiresInterview()
    {
        return false;
    }

    @Override
    public boolean isJSONAction ()
    {
        return true;
    }


    @Override
    public boolean isJSONChatAction ()
    {
        return true;
    }

    /**
     * Removes the context from the cache and clears the field; does nothing when there is no
     * context.
     */
    private void destroySessionContext ()
    {
        if (context != null)
        {
            contextCache.destroySession(context);
            context = null;
        }
    }
}
