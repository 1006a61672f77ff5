/*
 * Returns, for a logged-in caller, the statistics service's usage trend for each deployment as
 * {"data": [{"deploymentId": ..., "value": ...}]}. The audit is created with the object and
 * registered in the constructor. submit attaches the caller's authentication, checks the login,
 * runs the query and writes the list in the order the service returns it.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.StatisticsAggregate;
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

public class JsonGetDeploymentSessionUsageTrendStatistics extends JsonAction {

    private static final Logger LOGGER = LogManager.getLogger(JsonGetDeploymentSessionUsageTrendStatistics.class);

    private static final String JSON_KEY_DATA = "data";

    private static final String JSON_KEY_DEPLOYMENT_ID = "deploymentId";

    private static final String JSON_KEY_VALUE = "value";

    private final StatisticsService statisticsService = ServiceLocator.getInstance().getStatisticsService();

    /**
     * The audit has an empty success message; only the failure text is given.
     */
    private final Audit audit = new Audit("", "Cannot retrieve session percentage change statistics for deployments", AuditObjectType.DEPLOYMENT, AuditOperation.READ);

    public JsonGetDeploymentSessionUsageTrendStatistics() {
        setAudit(audit);
    }

    @Override
    public void submit() throws ServletException, IOException {

        LOGGER.debug("Handling request to retrieve session percentage change statistics for deployments");

        try {

            PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
            audit.setAuthentication(ctx);

            assertLoggedIn(ctx);

            // An empty result still produces {"data": []}.
            List<StatisticsAggregate> usageTrendList = statisticsService.getDeploymentInteractionUsageTrend(ctx);

            try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(getResponse())) {

                writer.object();
                writer.key(JSON_KEY_DATA).array();

                for (StatisticsAggregate next : usageTrendList) {
                    // Each aggregate becomes one object. Its value is the percentage rounded down
                    // with Math.floor, so 12.7 becomes 12.0 and -3.2 becomes -4.0; the value stays
                    // a double. A null percentage throws NullPointerException, which the generic
                    // catch handles.
                    writer
                        .object()
                            .key(JSON_KEY_DEPLOYMENT_ID).value(next.getSeriesId())
                            .key(JSON_KEY_VALUE).value(Math.floor(next.getPercentage().doubleValue()))
                        .endObject();
                }

                writer.endArray();
                writer.endObject();
            }
        } catch (HubPermissionException ex) {

            // Permission failures are audited before being handled. Other exceptions are logged
            // with their stack trace and handled without changing the audit.
            audit.setFail(ex);
            handlePermissionsException(ex);
        } catch (Exception ex) {

            LOGGER.error(ex.getMessage(), ex);
            handleException(ex);
        }
    }
}
