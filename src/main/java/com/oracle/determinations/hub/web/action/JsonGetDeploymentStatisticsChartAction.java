/*
 * Fetches one stored statistics chart and writes it as JSON, or writes a 404 when no chart is
 * found. The constructor used decides the lookup: a null deploymentName selects the overview chart
 * with that number, otherwise the numbered chart of the named deployment. Each constructor builds
 * its own audit, with messages that name the deployment when there is one.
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

public class JsonGetDeploymentStatisticsChartAction extends JsonAction {

    private static final Logger LOGGER = LogManager.getLogger(JsonGetDeploymentStatisticsChartAction.class);

    private final StatisticsService statisticsService = ServiceLocator.getInstance().getStatisticsService();

    private final String deploymentName;

    private final int chartNumber;

    private final Audit audit;

    public JsonGetDeploymentStatisticsChartAction(String deploymentName, int chartNumber) {

        this.deploymentName = deploymentName;
        this.chartNumber = chartNumber;
        // Both audit messages embed the name, for example "Read deployment 'Benefits' statistics
        // chart", and the logger is passed to the audit.
        audit = new Audit(String.format("Read deployment '%s' statistics chart", deploymentName), String.format("Cannot read deployment '%s' statistics chart", deploymentName), AuditObjectType.STATISTICS_CHART_DATA, AuditOperation.READ, LOGGER);
        setAudit(audit);
    }

    public JsonGetDeploymentStatisticsChartAction(int chartNumber) {

        // A null name is the overview mode that submit checks.
        this.deploymentName = null;
        this.chartNumber = chartNumber;
        audit = new Audit("Read deployment statistics overview chart", "Cannot read deployment statistics overview chart", AuditObjectType.STATISTICS_CHART_DATA, AuditOperation.READ, LOGGER);
        setAudit(audit);
    }

    @Override
    public void submit() throws ServletException, IOException {

        LOGGER.debug("Handling request to save statistics chart");

        try {

            PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);

            // Here the login check runs before the authentication is attached to the audit.
            assertLoggedIn(ctx);
            audit.setAuthentication(ctx);

            StatisticsChart chart;

            if (deploymentName == null) {

                chart = statisticsService.findDeploymentOverviewStatisticsChart(chartNumber, ctx);

            } else {

                chart = statisticsService.findDeploymentSpecificStatisticsChart(deploymentName, chartNumber, ctx);
            }

            // When no chart is found, the audit is marked failed without an exception and a JSON
            // 404 is written. When a chart is found, its id becomes the audit object, the audit is
            // marked successful and the chart's JSON object is sent as the success payload.
            if (chart == null) {

                audit.setFail();
                JSONUtil.writeJson404(getResponse());

            } else {

                audit.setObjectID(chart.getId());
                audit.setSuccess();
				JSONUtil.writeJSONSuccess(getResponse(), chart.toJsonObject());
            }

        } catch (HubPermissionException ex) {

            audit.setFail(ex);
            handlePermissionsException(ex);
        } catch (Exception ex) {

            LOGGER.error(ex.getMessage(), ex);
            handleException(ex);
        }
    }
}
