package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Get the version details.
 * <pre>
 * {
 *    "current" : [String],
 *    "previous" : [String],
 *    "major" : [String],
 *    "minor" : [String],
 *    "patch" : [String],
 *    "build" : [String]
 * }
 * </pre>
 */
public class JsonGetVersionAction extends JsonAction
{
    /** The URI of this action. */
    public static final String URI = "/version";

    /** The internal logging service. */
    private static final Logger log = LogManager.getLogger(JsonGetVersionAction.class);

    /** Always authorized. */
    @Override
    public boolean authorize() throws HubPermissionException
    {
        // Any caller gets the version, including one with no session, because no permission check
        // runs first.
        return true;
    }

    /** Writes the fixed version details. */
    @Override
    public void submit() throws ServletException, IOException
    {
        log.debug("GetVersion submit() called");

        HttpServletResponse response = getResponse();

        try
        {
            // The writer is closed by try-with-resources, and any failure while writing goes to
            // handleException.
            try (JSONWriter json = JSONUtil.createJSONSuccessWriter(response))
            {
                json.object();
                // Keep these values in step: "current" is major.minor.patch, so 12, 2 and 17 give
                // "12.2.17". The build number is not part of it.
                json.key("current").value("12.2.17");
                json.key("previous").value("12.2.16");
                json.key("major").value("12");
                json.key("minor").value("2");
                json.key("patch").value("17");
                json.key("build").value("350");
                json.endObject();
            }
        }
        catch (Exception ex)
        {
            handleException(ex);
        }
    }
}
