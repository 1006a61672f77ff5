/*
 * Saves a statistics chart posted as JSON, then reads the stored chart back and returns it to the
 * client. The chart belongs either to a named deployment or to the deployment overview. The
 * constructor used sets the mode: the overview constructor leaves deploymentName null, and submit
 * checks that to choose which pair of service methods to call. Each constructor builds an audit
 * record with its own messages and registers it through setAudit. submit then fills in the user,
 * the submitted chart, the stored chart's ID and the outcome as it runs.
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
 * Handles a request to save a deployment-specific or overview statistics chart
 */
public class JsonSaveDeploymentStatisticsChartAction
  extends JsonAction {

  private static final Logger LOGGER = LogManager.getLogger(JsonSaveDeploymentStatisticsChartAction.class);

  /**
   * Taken from the service locator when the action is constructed and used for both the save and
   * the read-back.
   */
  private final StatisticsService   statisticsService = ServiceLocator.getInstance().getStatisticsService();
  private final String              deploymentName;
  private final int                 chartNumber;
  private final Audit               audit;

  public JsonSaveDeploymentStatisticsChartAction(final String deploymentName, final int chartNumber) {
    this.deploymentName = deploymentName;
    this.chartNumber = chartNumber;
    this.audit = new Audit(String.format("Saved deployment '%s' statistics chart", deploymentName),
                           String.format("Cannot save deployment '%s' statistics chart", deploymentName), 
                           AuditObjectType.STATISTICS_CHART_DATA, AuditOperation.UPDATE, LOGGER);
    this.setAudit(audit);
  }

  public JsonSaveDeploymentStatisticsChartAction(final int chartNumber) {
    // A null deploymentName is the marker that makes submit use the overview save and find
    // methods.
    this.deploymentName = null;
    this.chartNumber = chartNumber;
    this.audit = new Audit("Saved deployment statistics overview chart",
                           "Cannot save deployment statistics overview chart", 
                           AuditObjectType.STATISTICS_CHART_DATA, AuditOperation.UPDATE, LOGGER);
    this.setAudit(audit);
  }

  @Override
  public void submit()
    throws ServletException, IOException {

    LOGGER.debug("Handling request to save statistics chart");

    try {
      final PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
      assertLoggedIn(ctx);
      // The audit gets the user only after assertLoggedIn has returned.
      audit.setAuthentication(ctx);
      final StatisticsChart chart = StatisticsChart.parseFromJSONObject(getRequestData());
      // The audit detail records the chart as the client sent it, not as it was stored.
      audit.addDetail("chart", chart);
      
      StatisticsChart updatedChart = null;
      if (this.deploymentName == null) {
        statisticsService.saveDeploymentOverviewStatisticsChart(this.chartNumber, chart, ctx);
        // The chart is read back after saving, so both the response and the audit object ID come
        // from the stored copy rather than from the request.
        updatedChart = statisticsService.findDeploymentOverviewStatisticsChart(this.chartNumber, ctx);
        audit.setObjectID(updatedChart.getId());
      } else {
        statisticsService.saveDeploymentSpecificStatisticsChart(this.deploymentName, this.chartNumber, chart, ctx);
        updatedChart = statisticsService.findDeploymentSpecificStatisticsChart(this.deploymentName, this.chartNumber, ctx);
        audit.setObjectID(updatedChart.getId());
      }
      // Marked successful only once both the save and the read-back have returned.
      audit.setSuccess();
      JSONUtil.writeJSONSuccess(getResponse(), updatedChart.toJsonObject());
    } catch (final HubPermissionException ex) {
      audit.setFail(ex);
      handlePermissionsException(ex);
    } catch (final Exception ex) {
      LOGGER.error(ex.getMessage(), ex);
      handleException(ex);
    } 
  }
}
