/*
 * Serves a fixed version description as JSON: the current and previous version strings plus major,
 * minor, patch and build parts, all written as string values.
 */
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
 * Returns the current and previous Hub version numbers, available without authorization.
 */
public class JsonGetVersionAction extends JsonAction {
    public static final String URI = "/version";
    
    private static final Logger log = LogManager.getLogger(JsonGetVersionAction.class);
    
    @Override
    public boolean authorize() throws HubPermissionException {
        // Returning true unconditionally means any caller, logged in or not, reaches submit.
        return true;
    }

    @Override
    public void submit() throws ServletException, IOException {
        log.debug("GetVersion submit() called");
        
        HttpServletResponse response = getResponse();
        try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
            writer.object();
            // These are string literals in the class; the major, minor and patch keys repeat the
            // parts of "current", so a version change must update all of them together.
            writer.key("current").value("12.2.14");
            writer.key("previous").value("12.2.13");
            writer.key("major").value("12");
            writer.key("minor").value("2");
            writer.key("patch").value("14");
            writer.key("build").value("202");
            writer.endObject();
        } catch(Exception ex) {
            handleException(ex);
        }
    }
}
