/*
 * Returns a JSON object whose "data" array lists the ids of deployments that the statistics
 * service reports as using an obsolete API. The caller must be logged in, but the query itself is
 * given no permission context.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.StatisticsService;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Get the list of deployments that use obsolete API.
 */
public class JsonGetDeploymentObsoleteApiUsageStatistics extends JsonAction {
	
    private static final Logger LOGGER = LogManager.getLogger(JsonGetDeploymentObsoleteApiUsageStatistics.class);
    
    private static final String JSON_KEY_DATA = "data";

    /**
     * Resolved once, when the action is constructed, and reused for its submission.
     */
    private final StatisticsService statisticsService = ServiceLocator.getInstance().getStatisticsService();
    private final Audit audit;
    
    public JsonGetDeploymentObsoleteApiUsageStatistics()
    {
        audit = new Audit("", "Cannot retrieve deployments that use obsolete API", AuditObjectType.DEPLOYMENT, AuditOperation.READ);
        setAudit(audit);
    }
    
    /**
     * Sets the JSON response
     */
    @Override
    public void submit() throws ServletException, IOException {
        LOGGER.debug("Handling request to retrieve obsolete API usage for deployments");
        try
        {
            PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
            audit.setAuthentication(ctx);
            // Runs before the query, so if it throws, nothing is fetched or written.
            assertLoggedIn(ctx);
            // Called without ctx, so this call does not narrow the ids to what the caller may see.
            Collection<Integer> deploymentIds = statisticsService.getAllDeploymentsUsingObsolete();
            try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(getResponse())) {
	            writer.object();
	            writer.key(JSON_KEY_DATA);
	            writer.array();
	            for(Integer deploymentId: deploymentIds)
	            {
	            	// Ids are written as bare values in the collection's iteration order.
	            	writer.value(deploymentId);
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
