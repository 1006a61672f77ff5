/*
 * Returns, as JSON, a usage-trend percentage for each session statistics series that the
 * statistics service reports for the logged-in caller. submit builds a PermissionContext, requires
 * a login and fetches the aggregates. It then writes them under "data" as objects pairing the
 * series id with the percentage rounded down.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SessionStatisticsAggregate;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.StatisticsService;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Gets the session percentage change statistics for deployments.
 */
public class JsonGetDeploymentSessionUsageTrendStatistics extends JsonAction {
	private static final Logger LOGGER = LogManager.getLogger(JsonGetDeploymentSessionUsageTrendStatistics.class);
    
    private static final String JSON_KEY_DATA = "data";
    private static final String JSON_KEY_DEPLOYMENT_ID = "deploymentId";
    private static final String JSON_KEY_VALUE = "value";

    /**
     * Resolved once, when the action is constructed, and reused for its submission.
     */
    private final StatisticsService statisticsService = ServiceLocator.getInstance().getStatisticsService();
    private final Audit audit;
    
    public JsonGetDeploymentSessionUsageTrendStatistics()
    {
        audit = new Audit("", "Cannot retrieve session percentage change statistics for deployments", AuditObjectType.DEPLOYMENT, AuditOperation.READ);
        setAudit(audit);
    }
    
    /**
     * Sets the JSON response
     */
    @Override
    public void submit() throws ServletException, IOException {
    	LOGGER.debug("Handling request to retrieve session percentage change statistics for deployments");
        try
        {
        	// Built inside the try, so a failure while reading the token is handled by the catches
        	// below.
        	PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
            audit.setAuthentication(ctx);
            // Runs before the statistics query, so if it throws, nothing is queried or written.
            assertLoggedIn(ctx);
            // Passes the caller's context to the query, and the list order is kept in the output
            // array.
            List<SessionStatisticsAggregate> usageTrendList = statisticsService.getDeploymentSessionsUsageTrend(ctx);
            try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(getResponse())) {
	            writer.object();
	            writer.key(JSON_KEY_DATA);
	            writer.array();
	            for(SessionStatisticsAggregate next: usageTrendList)
	            {
	            	writer.object();
	            	writer.key(JSON_KEY_DEPLOYMENT_ID).value(next.getSeriesId());
	            	// Math.floor rounds toward negative infinity, so 12.7 becomes 12.0 and -3.2
	            	// becomes -4.0. The value stays a double.
	            	writer.key(JSON_KEY_VALUE).value(Math.floor(next.getPercentage().doubleValue()));
	            	writer.endObject();
	            }
	            writer.endArray();
	            writer.endObject();
            }
        }catch(HubPermissionException ex){
            // Only permission failures mark the audit as failed. Other errors are logged with
            // their stack trace and passed to handleException.
            audit.setFail(ex);
            handlePermissionsException(ex);
        }
        catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            handleException(ex);
        }
    }
}
