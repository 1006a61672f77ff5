/*
 * Saves one numbered statistics chart and returns the stored chart as JSON. The chart belongs to a
 * named deployment, or to the deployment overview when the action is built without a name. submit
 * requires a logged-in caller, parses the chart from the request body, saves it through the
 * statistics service and then reads it back, so the reply shows what was actually stored. If no
 * chart is found after saving, the reply is a 404 and the audit fails. Permission errors and other
 * exceptions go to the inherited handlers.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.StatisticsChart;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.StatisticsService;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is an action to save a statistics chart for a specific deployment or in the deployment overview.
 */
public class JsonSaveDeploymentStatisticsChartAction extends JsonAction {
    
    private static final Logger LOGGER = LogManager.getLogger(JsonSaveDeploymentStatisticsChartAction.class);
    
    private final StatisticsService statisticsService = ServiceLocator.getInstance().getStatisticsService();
    
    /**
     * null selects the overview chart; which value it gets depends on the constructor used.
     */
    private final String deploymentName;
    
    /**
     * Chart slot passed unchanged to every save and find call.
     */
    private final int chartNumber;
    
    private final Audit audit;
    
    public JsonSaveDeploymentStatisticsChartAction(final String deploymentName, int chartNumber) {
        super();
        
        this.deploymentName = deploymentName;
        this.chartNumber = chartNumber;
        
        // The messages name the deployment, e.g. "sales" gives "Saved deployment 'sales'
        // statistics chart".
        audit = new Audit(String.format("Saved deployment '%s' statistics chart", deploymentName), 
                String.format("Cannot save deployment '%s' statistics chart", deploymentName), AuditObjectType.STATISTICS_CHART_DATA, AuditOperation.UPDATE, LOGGER);
        
        setAudit(audit);
    }
    
    public JsonSaveDeploymentStatisticsChartAction(int chartNumber) {
        
        // Leaving the name null routes submit to the overview save and find calls.
        this.deploymentName = null;
        this.chartNumber = chartNumber;
        
        audit = new Audit("Saved deployment statistics overview chart", "Cannot save deployment statistics overview chart", 
                AuditObjectType.STATISTICS_CHART_DATA, AuditOperation.UPDATE, LOGGER);
        
        setAudit(audit);
    }
    
    @Override
    public void submit() throws ServletException, IOException {
        LOGGER.debug("Handling request to save statistics chart");
        
        try {
            final PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
            // The login check runs before anything is parsed or saved.
            assertLoggedIn(ctx);
            
            audit.setAuthentication(ctx);
            
            final StatisticsChart chart = StatisticsChart.parseFromJSONObject(getRequestData());
            // The parsed chart is attached to the audit before saving, so a failure later on still
            // records what was sent.
            audit.addDetail("chart", chart);
            
            StatisticsChart updatedChart = null;
            // Each branch saves and then reads back the same slot, so updatedChart reflects the
            // stored state rather than the request.
            if (deploymentName == null) {
                statisticsService.saveDeploymentOverviewStatisticsChart(chartNumber, chart, ctx);
                updatedChart = statisticsService.findDeploymentOverviewStatisticsChart(chartNumber, ctx);
            } else {
                statisticsService.saveDeploymentSpecificStatisticsChart(deploymentName, chartNumber, chart, ctx);
                updatedChart = statisticsService.findDeploymentSpecificStatisticsChart(deploymentName, chartNumber, ctx);
            }
            
            // A missing chart after saving is reported as 404 instead of an exception.
            if (updatedChart == null) {
                audit.setFail();
                JSONUtil.writeJson404(getResponse());
                return;
            }
            
            // The audit object ID is the stored chart's ID, which is known only after the
            // read-back.
            audit.setObjectID(updatedChart.getId());
            audit.setSuccess();
            JSONUtil.writeJSONSuccess(getResponse(), updatedChart.toJsonObject());
        } catch (HubPermissionException ex) {
            audit.setFail(ex);
            handlePermissionsException(ex);
        } catch (Exception ex) {
            // Unexpected errors are logged here before the inherited handler writes the response.
            LOGGER.error(ex.getMessage(), ex);
            handleException(ex);
        }
    }

}
