/*
 * Reads every customer log entry through the logging service and returns it as JSON of the form
 * {"items":[[id, timestamp, origin, code, message], ...]}, with timestamps formatted as ISO text
 * in GMT. The read is audited: the caller is set before the service call, success is marked after
 * the response is written, and failure is marked on any exception. Permission failures go to the
 * base action's handler; other errors are logged and rethrown wrapped in ServletException.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.CustomerLogEntry;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.CustomerLoggingService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.text.DateTimeFormatter;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class provides JSON containing the data for the rendering of the customer log
 * table.
 */
public class JsonGetCustomerLogTableData extends JsonAction
{

    public static final String URI = "/data/logs";

    private static final Logger log = LogManager.getLogger(JsonGetCustomerLogTableData.class);

    /**
     * One audit per action instance for this read; registered in the constructor and filled in by
     * submit.
     */
    private final Audit audit = new Audit("Read message log",
        "Cannot read message log",
        AuditObjectType.MESSAGE_LOG,
        AuditOperation.READ);

    public JsonGetCustomerLogTableData()
    {
        setAudit(audit);
    }

    @Override
    public void submit() throws ServletException, IOException
    {
        log.debug("submit");

        final HttpServletRequest request = getRequest();
        final HttpServletResponse response = getResponse();

        final CustomerLoggingService service =
                ServiceLocator.getInstance().getCustomerLoggingService();

        // The same context authorizes the service call and identifies the caller on the audit.
        final PermissionContext pCtx = new PermissionContext(WebUtil.getAuthenticationToken(request), null);
        audit.setAuthentication(pCtx);
        try
        {
            // The whole list is fetched before the writer is opened, so a service failure happens
            // before any output is written.
            final List<CustomerLogEntry> logEntries = service.getAllLogEntries(pCtx);
            try( final JSONWriter writer = JSONUtil.createJSONSuccessWriter(response) )
            {
                writer.object();
                writer.key("items");
                writer.array();
                for( final CustomerLogEntry logEntry : logEntries )
                {
                    // Rows are positional arrays with no field names, so clients must read them by
                    // index in this order.
                    writer.array().value(logEntry.getId()) // key
                        .value(DateTimeFormatter.formatISOGMT(logEntry.getTimestamp())) // time stamp
                        .value(logEntry.getOrigin()) // origin
                        .value(logEntry.getCode()) // event code
                        .value(logEntry.getMessage()) // event message
                        .endArray();
                }
                writer.endArray();
                writer.endObject();
            }
            // Marked only after the writer has been closed without error.
            audit.setSuccess();
        }
        catch (final HubPermissionException e)
        {
            audit.setFail(e);
            handlePermissionsException(e);
        }
        catch (final Exception e)
        {
            log.error("Error trying to get log messages JSON", e);
            audit.setFail(e);
            // Non-permission failures are logged, failed on the audit and wrapped in
            // ServletException for the container.
            throw new ServletException(e);
        }
    }
}
