/*
 * Returns the options for one statistics dashboard chart: a title, the server time, and the preset
 * and data types the chart can offer. A flag in the request JSON picks either a site-wide
 * deployment overview chart or a chart for one named deployment. That choice decides the series
 * option used to list presets and data types, and which service lookup checks the user's access to
 * the chart. A chart that is not found is answered with a 404 and a failed audit. Permission
 * errors and any other exception go to the base action's handlers, with the audit marked failed
 * only for permission errors.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.Option;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.StatisticsChart;
import com.oracle.determinations.hub.model.StatisticsDataType;
import com.oracle.determinations.hub.model.StatisticsPresetType;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.StatisticsService;
import com.oracle.determinations.hub.util.HubLocalizer;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Action to get the statistics dashboard chart properties.
 */
public class JsonGetStatisticsChartOptions
extends JsonAction
{
  private static final Logger LOGGER = LogManager.getLogger(JsonGetStatisticsChartOptions.class);

  // JSON Request keys
  private static final String JSON_REQ_GET_OVERVIEW_OPTIONS = "getOverviewOptions";
  private static final String JSON_REQ_CHART_NUMBER = "chartNumber";
  private static final String JSON_REQ_DEPLOYMENT_NAME = "deploymentName";

  // JSON Response Keys
  private static final String JSON_KEY_SERVER_TIME = "serverTime";
  private static final String JSON_KEY_TITLE = "chartTitle";
  private static final String JSON_KEY_PRESET_TYPES = "presetTypes";
  private static final String JSON_KEY_DATA_TYPES = "dataTypes";

  /**
   * Both services are looked up once when the class loads, so ServiceLocator must be able to
   * supply them by then, and all instances share them.
   */
  private static final StatisticsService statisticsService = ServiceLocator.getInstance().getStatisticsService();
  private final static ConfigPropertyService configPropertyService = ServiceLocator.getInstance().getConfigPropertyService();

  /**
   * Created per action instance and handed to the base action in the constructor; submit adds the
   * caller and the request JSON to it.
   */
  private final Audit audit = new Audit("","Cannot get statistics options for chart",AuditObjectType.STATISTICS_CHART_DATA,AuditOperation.READ);

  public JsonGetStatisticsChartOptions()
  {
    setAudit(audit);
  }

  @Override
  public void submit() throws ServletException, IOException
  {
    LOGGER.debug("Handling request to get statistics chart options");
    try
    {
      PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
      audit.setAuthentication(ctx);
      // Checked before the request body is read or any chart is looked up.
      assertLoggedIn(ctx);

      JSONObject jRequest = this.getRequestData();
      // The whole request JSON is stored as audit detail, so a failure entry shows which chart and
      // deployment were asked for.
      audit.overrideDetails(jRequest);

      int chartNumber = jRequest.getInt(JSON_REQ_CHART_NUMBER);
      // The deployment name is only used in the deployment-specific branch.
      String deploymentName = jRequest.optString(JSON_REQ_DEPLOYMENT_NAME);
      HubLocalizer localizer = getLocalizer();
      StatisticsChart chart = null;
      String title = null;
      List<StatisticsPresetType> presetTypes = null;
      List<StatisticsDataType> dataTypes = null;

      // Get the set of enabled features all the users might have permission to view:
      HubFeatureSet featureSet = configPropertyService._getHubFeatureSet();

      // The flag selects between the two chart families; the branches differ in series option,
      // lookup method and how the title is built.
      if (jRequest.getBoolean(JSON_REQ_GET_OVERVIEW_OPTIONS))
      {// overview options requested
        LOGGER.debug("Getting deployment overview chart options");

        // get the preset types and data types, using deployment overview as the series option
        presetTypes = StatisticsPresetType.getAllPresetTypesForSeriesOption(Option.SERIES_DEPLOYMENT);
        dataTypes = StatisticsDataType.getAllTypesForSeriesOption(Option.SERIES_DEPLOYMENT, featureSet);

        // ensure the user has access to view the chart
        chart = statisticsService.findDeploymentOverviewStatisticsChart(chartNumber, ctx);
        if (chart == null)
        { // no chart, send error
          audit.setFail();
          JSONUtil.writeJson404(getResponse());
          return;
        }
        // Overview titles are localized as a whole pattern, e.g. a chart titled Sessions gives
        // "Site Statistics | Sessions" before translation.
        title = localizer.localize(new LocalizableMessage("Site Statistics | {0}", new Object[]{chart.getTitle(localizer)}));
      }
      else
      { // deployment-specific options requested
        LOGGER.debug("Getting deployment-specific chart options");

        // get the preset options and data types, using specific deployments as the series option
        presetTypes = StatisticsPresetType.getAllPresetTypesForSeriesOption(Option.SERIES_DEPLOYMENT_VERSION);
        dataTypes = StatisticsDataType.getAllTypesForSeriesOption(Option.SERIES_DEPLOYMENT_VERSION, featureSet);

        // ensure the user has access to view the chart
        chart = statisticsService.findDeploymentSpecificStatisticsChart(deploymentName, chartNumber, ctx);
        if (chart == null)
        { // no chart, send error
          audit.setFail();
          JSONUtil.writeJson404(getResponse());
          return;
        }
        // Deployment titles join the raw deployment name and the chart title without a localized
        // pattern: deployment Benefits with chart Sessions gives "Benefits | Sessions".
        title = deploymentName + " | " + chart.getTitle(localizer);
      }

      // Both arrays are built before the writer opens, so an error in toJsonObject reaches the
      // catch blocks before any success output is written.
      JSONArray jsonPresets = new JSONArray();
      for (StatisticsPresetType presetType : presetTypes)
        jsonPresets.put(presetType.toJsonObject(localizer));
      JSONArray jsonDataTypes = new JSONArray();
      for (StatisticsDataType dataType : dataTypes)
        jsonDataTypes.put(dataType.toJsonObject(localizer));

      // now write the response to the client
      try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(getResponse()))
      {
        writer.object();
        writer.key(JSON_KEY_SERVER_TIME).value(JSONUtil.getLocalDateTimeAsJsonObject(new Date()));
        writer.key(JSON_KEY_TITLE).value(title);
        writer.key(JSON_KEY_PRESET_TYPES).value(jsonPresets); // presets
        writer.key(JSON_KEY_DATA_TYPES).value(jsonDataTypes); // data types
        writer.endObject();
      }
    }
    catch (HubPermissionException ex)
    {
      audit.setFail(ex);
      this.handlePermissionsException(ex);
    }
    catch (Exception ex)
    {
      // Other failures are logged with their stack trace before the generic handler.
      LOGGER.error(ex.getMessage(), ex);
      this.handleException(ex);
    }
  }

}
