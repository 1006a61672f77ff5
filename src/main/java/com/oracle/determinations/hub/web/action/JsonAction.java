package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An action of the JSON servlet (/json, /mobile): it answers with a JSON document, reads a JSON
 * request body where one is posted, and is authorized before it is submitted.
 */
public abstract class JsonAction extends Action
{
    private static final Logger log = LogManager.getLogger(JsonAction.class);

    private static final String JSON_CONTENT_TYPE = "application/json";

    /** Parsed once, on first use. */
    private JSONObject requestData;

    /**
     * The default check: the caller is logged in and, outside the mobile app, the request is an
     * AJAX request (X-Requested-With, against CSRF). Actions open to anyone override this.
     *
     * @return true when the action may run
     * @throws HubPermissionException when the caller is not logged in or the request is refused
     */
    public boolean authorize() throws HubPermissionException
    {
        if (!isMobileContext())
        {
            assertRequestedWith();
        }
        assertLoggedIn(getAuthenticationToken());
        return true;
    }

    /** The logged in user's token, or null. */
    public AuthenticationToken getAuthenticationToken()
    {
        return WebUtil.getAuthenticationToken(getRequest());
    }

    /** Whether the request posts a JSON body. */
    public boolean isJSONPost()
    {
        String contentType = getRequest().getContentType();
        return "POST".equalsIgnoreCase(getRequest().getMethod()) && contentType != null
                && contentType.toLowerCase().startsWith(JSON_CONTENT_TYPE);
    }

    /**
     * The posted JSON object; an empty object when there is no body.
     *
     * @throws IOException when the body cannot be read
     */
    public JSONObject getRequestData() throws IOException
    {
        if (requestData == null)
        {
            String body = readBody();
            requestData = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        }
        return requestData;
    }

    private String readBody() throws IOException
    {
        String encoding = getRequest().getCharacterEncoding();
        try (InputStream in = getRequest().getInputStream())
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), encoding != null ? encoding : StandardCharsets.UTF_8.name());
        }
    }

    /**
     * A JSON caller gets the refusal as a JSON permissions fault (403), not the pages' redirect.
     */
    @Override
    protected void handlePermissionsException(HubPermissionException e) throws IOException
    {
        handleException(e);
    }

    /**
     * Writes the exception as a JSON fault: a permission failure as 403, anything else as a
     * server error with the localized message where the exception carries one.
     */
    protected void handleException(Exception e) throws IOException
    {
        HttpServletResponse response = getResponse();
        if (response.isCommitted())
        {
            log.error("Error after the response was committed", e);
            return;
        }
        if (e instanceof HubPermissionException)
        {
            JSONUtil.writeJsonFault(response, (HubPermissionException) e, getLocalizer(), HttpServletResponse.SC_FORBIDDEN);
        }
        else
        {
            JSONUtil.writeJsonFault(response, e, getLocalizer());
        }
    }
}
