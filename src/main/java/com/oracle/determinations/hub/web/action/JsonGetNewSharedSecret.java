/*
 * Generates a new shared secret for a data service and returns it as JSON under "sharedsecret".
 * The request's authentication is attached to the audit first, then the request data is read and
 * DataServiceService.generateSharedSecret supplies the value. A HubPermissionException marks the
 * audit as failed. That exception and any other are logged and passed to the common handler.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * get a newly generated shared secret
 *
 */
public class JsonGetNewSharedSecret extends JsonAction
{

    /**
     * Request path served by this action.
     */
    public static final String URI= "/dataservice/newsharedsecret";

    private static final Logger log = LogManager.getLogger(JsonGetNewSharedSecret.class);

    /**
     * Audit for shared secret creation, registered with the base action in the constructor.
     */
    private final Audit audit =
            new Audit("", "Cannot generate shared secret",AuditObjectType.SHARED_SECRET,
                    AuditOperation.CREATE);

    public JsonGetNewSharedSecret()
    {
        setAudit(audit);
    }

    @Override
    public void submit() throws ServletException, IOException
    {
        audit.setAuthentication(getRequest());
        log.debug("submit get new shared secret");
        HttpServletResponse response = getResponse();
        try
        {

            // If reading the request data throws, no secret is generated and the exception goes to
            // the handlers below.
            getRequestData();
            String sharedSecret = DataServiceService.generateSharedSecret();
            // Try-with-resources closes the writer once the single-key object is written.
            try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
                writer.object().
                        key("sharedsecret").value(sharedSecret).
                        endObject();
            }

        }
        catch (HubPermissionException e)
        {
            audit.setFail(e);
            log.error("error get new shared secret", e);
            handleException(e);
        }
        catch (Exception e)
        {
            // Errors other than permission errors are logged and handled but not recorded on the
            // audit as failures.
            log.error("error get new shared secret", e);
            handleException(e);
        }
    }
}
