/*
 * Holds a JSON object as a response body with a status code, 200 unless one is given, and always
 * marks it no-cache and no-store; the error constructor wraps one error in an "errors" array.
 */
package com.oracle.determinations.interview.web.v2_0.controller.responses;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.json.JSONDataWriter;
import com.oracle.determinations.util.json.JSONObject;

import java.util.Collections;

/**
 * A JSON body. It is never cached, as it carries session state.
 */
public class JSONResponse extends Response
{
    private final JSONObject json;

    public JSONResponse(JSONObject json)
    {
        this(json, 200);
    }

    public JSONResponse(JSONObject json, int responseCode)
    {
        super(responseCode);
        this.json = json;
        CacheControl.NO_CACHE_NO_STORE.apply(this);
    }

    /**
     * A body of the one error: {"errors": [...]}.
     */
    public JSONResponse(SessionContext context, com.oracle.determinations.interview.engine.data.error.Error error, int responseCode)
    {
        // The message is localised with the session's messages when it has an active session,
        // otherwise with the application's defaults; a null context leaves the raw text.
        this(new JSONObject().put("errors", JSONDataWriter.writeErrors(context,
                Collections.<com.oracle.determinations.interview.engine.data.error.Error>singletonList(error))), responseCode);
    }

    public JSONObject getJson()
    {
        return json;
    }

    @Override
    public String getMimeType()
    {
        return "application/json;charset=UTF-8";
    }
}
