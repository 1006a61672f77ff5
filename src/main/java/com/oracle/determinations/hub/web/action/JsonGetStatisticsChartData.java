/*
 * Returns the statistics data for one chart as JSON, together with the current server time. submit
 * requires a logged-in caller and parses the chart description from the request data. It copies
 * that request into the audit details, fetches the data from the statistics service and writes
 * both values into one object. Permission failures are audited and passed to the permission
 * handler; other errors are logged and handled generically.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.StatisticsChart;
import com.oracle.determinations.hub.model.StatisticsData;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.StatisticsService;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JsonGetStatisticsChartData extends JsonAction {
	private static final Logger LOGGER = LogManager.getLogger(JsonGetStatisticsChartData.class);

	/**
	 * The two top-level keys of the response object.
	 */
	private static final String JSON_KEY_CHART_DATA = "chartData";
	private static final String JSON_KEY_SERVER_TIME = "serverTime";

	private final StatisticsService statisticsService = ServiceLocator.getInstance().getStatisticsService();
	private final Audit audit = new Audit("", "Cannot get statistics data for chart", AuditObjectType.STATISTICS_CHART_DATA, AuditOperation.READ);

	/**
	 * Creates a new JsonGetStatisticsChartData action.
	 */
	public JsonGetStatisticsChartData() {
		setAudit(audit);
	}

	@Override
	public void submit() throws ServletException, IOException {
		LOGGER.debug("Handling request to get statistics chart data");

		try {
			PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
			audit.setAuthentication(ctx);

			assertLoggedIn(ctx);

			JSONObject jRequest = getRequestData();
			// Parsing comes before overrideDetails, so a request that fails to parse is not copied
			// into the audit details.
			StatisticsChart chart = StatisticsChart.parseFromJSONObject(jRequest);
			audit.overrideDetails(jRequest);

			StatisticsData chartData = statisticsService.getStatisticsData(chart, ctx);

			try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(getResponse())) {
				writer.object();
				
				// The timestamp is taken at write time, after the chart data has been fetched.
				writer.key(JSON_KEY_SERVER_TIME).value(JSONUtil.getLocalDateTimeAsJsonObject(new Date()));
				// The chart data is converted to JSON with the action's localizer.
				writer.key(JSON_KEY_CHART_DATA).value(chartData.toJsonObject(getLocalizer()));
				
				writer.endObject();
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
