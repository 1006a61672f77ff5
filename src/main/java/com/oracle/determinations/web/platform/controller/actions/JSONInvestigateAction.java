/*
 * Serves POST requests for a running interview session: the goal being investigated comes from the
 * first extra parameter of the request URI, and a JSON body names an operation that is handed to
 * JSONController. The constructor copies request cookies into the session context first. For
 * "navigate" and "exit", a "nextUri" is parsed and checked against the current session before the
 * submit-and-navigate call. "restart" and "changeLang" report 500 when their result carries an
 * "errors" entry; other results go out with 200, and GET is answered with 405 and Allow: POST.
 */
package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.web.common.exceptions.error.FourOhFourError;
import com.oracle.determinations.interview.web.common.exceptions.error.InvalidRequestError;
import com.oracle.determinations.interview.web.v2_0.controller.JSONController;
import com.oracle.determinations.interview.web.v2_0.controller.responses.JSONResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.interview.web.v2_0.json.JSONDataWriter;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONTokener;
import com.oracle.determinations.web.platform.controller.local.SessionContextCache;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JSONInvestigateAction extends Action
{
    public final static String NAME = "JSONInvestigate";

    private static final Logger logger = LogManager.getLogger(JSONInvestigateAction.class);

    JSONInvestigateAction (SessionContextCache contextCache, WebDeterminationsServletContext servletCtx, WebDeterminationsServletRequest request)
    {
        super(contextCache, servletCtx, request);

        // The context is dereferenced directly here, so this action relies on a session context
        // being present.
        context.getAdaptorCookieUpdater().setRequestCookies(request.getCookies());
    }

    @Override
    public Response doGetResource ()
    {
        FourOhFourError e = new FourOhFourError("This service is post only");
        logger.error(e.getMessage(), e);
        List<Error> errors = new ArrayList<Error>();
        ((List) errors).add(e);
        // Here the errors are written with the session context, with status 405 to match the Allow
        // header.
        JSONResponse response = new JSONResponse(new JSONObject().put("errors", JSONDataWriter.writeErrors(context, errors)), 405);
        response.setHeader ("Allow", "POST");
        return response;
    }

    @Override
    public Response doSubmit ()
    {
        URI requestURI = request.getInterviewRequestURI();

        // The goal state is the first extra URI parameter; without it the request is rejected
        // before the body is read.
        if (! requestURI.hasAdditionalParameter(0))
        {
            throw new InvalidRequestError (
                "To investigate a goal, the goal action needs to be told which one you're interested in, invalid request for '"
                    + requestURI.toString() + "'", "goalState", null
            );
        }

        String goalState = requestURI.getAdditionalParameter(0);
        //jsonData can never be null
        JSONObject jsonData;
        try
        {
            // The body is read through the request's character reader; any parse failure becomes
            // an InvalidRequestError with the parser's message.
            jsonData = new JSONObject (new JSONTokener(request.getReader()));
        }
        catch (Exception ex)
        {
            throw new InvalidRequestError("Data must contain valid JSON: " + ex.getMessage(), "json data", "");
        }

        if (!jsonData.has("operation"))
        {
            throw new InvalidRequestError("operation", "");
        }


        // The goal is resolved before dispatch, so it is looked up for every operation, including
        // "ping".
        InterviewGoal goal = InterviewGoal.getGoalFromState(context.getInterviewSession(), goalState);

        String operation = jsonData.getString("operation");
        int responseCode = 200;
        JSONObject result;

        if (operation.equals("getScreen"))
        {
            // Configuration is written only when "includeConfiguration" is present and true; a
            // missing key means false.
            boolean writeAll = jsonData.has("includeConfiguration") && jsonData.getBoolean("includeConfiguration");
            result = JSONController.getScreenData(context, goal, writeAll, null);
        }
        else if (operation.equals("submitScreen"))
        {
            result = JSONController.submitAndNext(context, goal, jsonData);
        }
        else if (operation.equals("navigate") || operation.equals("exit"))
        {

            if (jsonData.has("nextUri"))
            {
                // Strips as many leading characters as the context path has; for example, a
                // context path "/web" and nextUri "/web/x" leave "/x" to be parsed.
                String uriStr = jsonData.getString("nextUri").substring(context.getContextPath().length());

                // The remainder is parsed against the configured deployment namespaces.
                URI nextURI = URI.fromWebDeterminationsURL(uriStr, "", servletCtx.getConfigProvider ().getDeployments().getNamespaces());

                // The next URI must target this same action, the session's rulebase and locale,
                // and carry a goal state; each mismatch is rejected naming the field and the
                // offending value.
                if (!nextURI.getAction().equals(JSONInvestigateAction.NAME))
                {
                    throw new InvalidRequestError("next uri action", nextURI.getAction());
                }

                if (!context.getInterviewSession().getRulebase().getName().equals(nextURI.getRulebase()))
                {
                    throw new InvalidRequestError("next uri rulebase", nextURI.getRulebase());
                }

                if (!context.getInterviewSession().getLocale().equals(nextURI.getLocale()))
                {
                    throw new InvalidRequestError("next uri locale", nextURI.getLocale());
                }

                if (! nextURI.hasAdditionalParameter(0))
                {
                    throw new InvalidRequestError("next uri goalState", null);
                }

                InterviewGoal nextGoal = InterviewGoal.getGoalFromState(context.getInterviewSession(), nextURI.getAdditionalParameter(0));

                // Submits the current screen's data for the current goal and moves to the goal
                // named in the next URI.
                result = JSONController.submitAndNavigate (context, goal, nextGoal, jsonData);
            }
            else
            {
                // Both "navigate" and "exit" require "nextUri".
                throw new InvalidRequestError("nextUri", "<undefined>");
            }

        }
        else if (operation.equals("whatIf"))
        {
            // What-if evaluation works against the current goal using the posted data.
            result = JSONController.evaluateWhatIfData(context, goal, jsonData);
        }
        else if (operation.equals("restart"))
        {
            result = JSONController.restart(context);
            if (result.has("errors"))
            {
                // Restart errors are returned in the body with status 500 rather than thrown.
                responseCode = 500;
            }
        }
        else if (operation.equals("ping"))
        {
            result = new JSONObject().put("response", "pong");
        }
        else if (operation.equals("changeLang"))
        {
            // The new locale comes from the body's "locale" key; errors in the result set status
            // 500.
            result = JSONController.changeLanguage(context, goal, jsonData.getString("locale"));

            if (result.has("errors"))
            {
                responseCode = 500;
            }
        }
        else
        {
            // Unknown operations are rejected naming the operation given.
            throw new InvalidRequestError("operation", operation);
        }

        Response response = new JSONResponse (result, responseCode);
        return response;
    }

    @Override
    public boolean isJSONAction ()
    {
        return true;
    }
}
