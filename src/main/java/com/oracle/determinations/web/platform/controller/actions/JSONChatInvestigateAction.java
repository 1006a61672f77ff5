/*
 * Serves POST requests for a chat-style interview by reading a JSON body, picking the branch named
 * by its "operation" field and returning what JSONChatController produces as a JSON response. The
 * constructor hands the request cookies to the session context's adaptor cookie updater before any
 * operation runs, so the controller calls see them. GET requests are refused with a 405 and an
 * Allow: POST header. The "get-session" export is only reachable when the chat API version stored
 * on the context at session start is 12.2.15 or higher.
 */
package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.web.common.exceptions.error.FourOhFourError;
import com.oracle.determinations.interview.web.common.exceptions.error.HTTPResponseError;
import com.oracle.determinations.interview.web.common.exceptions.error.InvalidRequestError;
import com.oracle.determinations.interview.web.v2_0.controller.responses.DisplayScreenResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.JSONResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.interview.web.v2_0.json.JSONDataWriter;
import com.oracle.determinations.util.VersionUtils;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONTokener;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.web.platform.controller.local.JSONChatController;
import com.oracle.determinations.web.platform.controller.local.SessionContextCache;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletRequest;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JSONChatInvestigateAction extends Action
{
    public final static String NAME = "JSONChatInvestigate";

    private static final Logger logger = LogManager.getLogger(JSONChatInvestigateAction.class);

    JSONChatInvestigateAction (SessionContextCache contextCache, WebDeterminationsServletContext servletCtx, WebDeterminationsServletRequest request)
    {
        super(contextCache, servletCtx, request);

        // The inherited context can be null here, as the check shows; the cookie hand-off is then
        // skipped.
        if (context != null)
        {
            context.getAdaptorCookieUpdater().setRequestCookies(request.getCookies());
        }
    }

    @Override
    public Response doGetResource ()
    {
        FourOhFourError e = new FourOhFourError("This service is post only");
        logger.error(e.getMessage(), e);
        List<Error> errors = new ArrayList<Error>();
        ((List) errors).add(e);
        // Errors are written with the servlet context rather than the session context, and the
        // status is 405 to match the Allow header.
        Response response = new JSONResponse(new JSONObject().put("errors", JSONDataWriter.writeErrors(servletCtx, errors)), 405);
        response.setHeader ("Allow", "POST");
        return response;
    }

    @Override
    public Response doSubmit ()
    {
        //jsonData can never be null
        JSONObject jsonData;
        try
        {
            // Any parse failure, whatever its cause, becomes an InvalidRequestError carrying the
            // parser's message.
            jsonData = new JSONObject (new JSONTokener(request.getInputStream()));
        }
        catch (Exception ex)
        {
            throw new InvalidRequestError("Data must contain valid JSON: " + ex.getMessage(), "json data", "");
        }

        if (!jsonData.has("operation"))
        {
            throw new InvalidRequestError("operation", "");
        }

        String operation = jsonData.getString("operation");
        // No branch in this method changes the code, so every JSONResponse returned here carries
        // 200.
        int responseCode = 200;
        JSONObject result;

        if (operation.equals("get"))
        {
            result = JSONChatController.get(request, context);
        }
        else if (operation.equals("submit"))
        {
            result = JSONChatController.submit(request, context, jsonData);
        }
        else if (operation.equals("undo"))
        {
            result = JSONChatController.undo(request, context, jsonData);
        }
        else if (operation.equals("get-session") && VersionUtils.isVersionOrHigher(context.getChatApiVersion(), "12.2.15"))
        {
            // The session export is streamed into a string and returned as an application/json
            // DisplayScreenResponse, bypassing the JSONResponse wrapping. For example, a context
            // on version "12.2.14" fails the version test, so "get-session" falls through to the
            // 400 below.
            StringWriter stringWriter = new StringWriter();
            JSONWriter writer = new JSONWriter(stringWriter);

            JSONChatController.exportSession(writer, request, context, jsonData);

            return new DisplayScreenResponse("application/json", stringWriter.toString());
        }
        else if (operation.equals("ping"))
        {
            result = new JSONObject().put("response", "pong");
        }
        else
        {
            // Unknown operations, including "get-session" on an older API version, end here with
            // HTTP 400.
            throw new HTTPResponseError("invalid operation", 400);
        }

        Response response = new JSONResponse (result, responseCode);
        return response;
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
}
