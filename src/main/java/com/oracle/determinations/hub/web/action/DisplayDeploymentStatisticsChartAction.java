/*
 * Renders the page for one statistics chart, either for a single deployment or for the site-wide
 * deployment overview. Which constructor was used decides the mode: a null deploymentName means
 * overview. Both constructors build an Audit whose messages name the chart for numbers 1 to 3 and
 * keep the generic text otherwise. submit checks login and the VIEW_DEPLOYMENT_STATISTICS
 * permission, picks preset and data types for the matching series option and fetches the chart. It
 * then puts the title, back link, chart definition and type lists into the Velocity context under
 * the CONTEXT_KEY names. A missing chart redirects to the deployment list with an error.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.StatisticsChartNotFoundException;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.Option;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.StatisticsChart;
import com.oracle.determinations.hub.model.StatisticsDataType;
import com.oracle.determinations.hub.model.StatisticsPresetType;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.StatisticsService;
import com.oracle.determinations.hub.util.HubLocalizer;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.TemplateEngine;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.velocity.VelocityContext;

public class DisplayDeploymentStatisticsChartAction extends Action {

    private static final Logger LOGGER = LogManager.getLogger(DisplayDeploymentStatisticsChartAction.class);

    private static final String TEMPLATE = "hub/templates/deployment_statistics_chart.vm";

    /**
     * Names under which the template reads each value from the Velocity context.
     */
    private static final String CONTEXT_KEY_TITLE = "title";
    private static final String CONTEXT_KEY_BASE_URL = "baseUrl";
    private static final String CONTEXT_KEY_DEPLOYMENT_NAME = "deploymentName";
    private static final String CONTEXT_KEY_CHART_NUMBER = "chartNumber";
    private static final String CONTEXT_KEY_CHART_DEFINITION = "chartDefinition";
    private static final String CONTEXT_KEY_PRESET_TYPES = "presetTypes";
    private static final String CONTEXT_KEY_DATA_TYPES = "dataTypes";

    private final StatisticsService statisticsService = ServiceLocator.getInstance().getStatisticsService();
    private final ConfigPropertyService config = ServiceLocator.getInstance().getConfigPropertyService();

    /**
     * Null marks overview mode; submit branches on it and isDeploymentSpecific reports it.
     */
    private final String deploymentName;
    /**
     * Passed unchanged to the statistics service and the template; here it only selects audit
     * text.
     */
    private final int chartNumber;
    private Audit audit;


    /**
     * Deployment-specific mode: the chart belongs to the named deployment and the audit texts
     * include that name.
     */
    public DisplayDeploymentStatisticsChartAction(String deploymentName, int chartNumber) {
        this.deploymentName = deploymentName;
        this.chartNumber = chartNumber;
        this.audit = new Audit(
                String.format("Displayed deployment '%s' statistics chart", deploymentName),
                String.format("Cannot display deployment '%s' statistics chart", deploymentName),
                AuditObjectType.STATISTICS_CHART_DATA, AuditOperation.READ
        );
        // Chart numbers 1, 2 and 3 replace both audit texts; any other number keeps the generic
        // ones, so chart 4 of deployment "X" is audited as "Displayed deployment 'X' statistics
        // chart".
        switch (chartNumber){
            case 1:
                this.audit.overrideMessages(
                String.format("Displayed deployment '%s' statistics chart for interview duration", deploymentName),
                String.format("Cannot display deployment '%s' statistics chart for interview duration", deploymentName)
        );

        break;
            case 2:
                this.audit.overrideMessages(
                String.format("Displayed deployment '%s' statistics chart for screens visited", deploymentName),
                String.format("Cannot display deployment '%s' statistics chart for screens visited", deploymentName)
        );

        break;
            case 3:
                this.audit.overrideMessages(
                String.format("Displayed deployment '%s' statistics chart for interview length", deploymentName),
                String.format("Cannot display deployment '%s' statistics chart for interview length", deploymentName)
        );

        break;
        }
        setAudit(this.audit);
    }

    /**
     * Overview mode: no deployment name, and the audit texts speak of site statistics.
     */
    public DisplayDeploymentStatisticsChartAction(int chartNumber) {
        this.deploymentName = null;
        this.chartNumber = chartNumber;
        this.audit = new Audit(
                "Displayed site statistics chart",
                "Cannot display site statistics chart",
                AuditObjectType.STATISTICS_CHART_DATA, AuditOperation.READ
        );
        // Site charts 1 to 3 are interview sessions, active agents and web service sessions; other
        // numbers keep the generic site text.
        switch (chartNumber){
            case 1:
                this.audit.overrideMessages(
                        "Displayed site statistics chart for interview sessions",
                        "Cannot display site statistics chart for interview sessions");

                break;
            case 2:
                this.audit.overrideMessages(
                        "Displayed site statistics chart for active agents",
                        "Cannot display site statistics chart for active agents");

                break;
            case 3:
                this.audit.overrideMessages(
                        "Displayed site statistics chart for web service sessions",
                        "Cannot display site statistics chart for web service sessions");

                break;
        }
        setAudit(this.audit);
    }


    /**
     * True only for instances built with the deployment-name constructor.
     */
    public boolean isDeploymentSpecific() {
        return this.deploymentName != null;
    }


    @Override
    public void submit() throws ServletException, IOException {
        LOGGER.debug("Handing request to display deployment statistics chart");
        final HttpServletRequest request = getRequest();
        final HttpServletResponse response = getResponse();
        // The context carries no deployment name even in deployment mode; the check below is for
        // the general VIEW_DEPLOYMENT_STATISTICS operation.
        final PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(request), null);
        this.audit.setAuthentication(ctx);

        // Both the login check and the permission check run before any chart data is read.
        try {
            // Security
            assertLoggedIn(ctx);
            ServiceLocator.getInstance().getPermissionService()
               .assertPermission(ctx, SecuredOperation.VIEW_DEPLOYMENT_STATISTICS);

            // The hub feature set decides which data types are offered in either branch.
            final HubFeatureSet hubFeatureSet = this.config._getHubFeatureSet();
            final HubLocalizer localizer = getLocalizer();

            String title = null;
            String backUrl = null;
            List<StatisticsPresetType> presetTypes = null;
            List<StatisticsDataType> dataTypes = null;
            StatisticsChart chart = null;

            if (this.deploymentName != null) {
                LOGGER.debug("Getting deployment-specific chart");

                // Deployment mode uses the deployment-version series option for both presets and
                // data types.
                presetTypes =
                    StatisticsPresetType.getAllPresetTypesForSeriesOption(Option.SERIES_DEPLOYMENT_VERSION);
                dataTypes = 
                    StatisticsDataType.getAllTypesForSeriesOption(Option.SERIES_DEPLOYMENT_VERSION, hubFeatureSet);
                chart =
                    this.statisticsService.findDeploymentSpecificStatisticsChart(this.deploymentName, this.chartNumber, ctx);

                // The title prefixes the chart's localized title with the deployment name, e.g.
                // "Benefits: " followed by that title.
                title = this.deploymentName + ": " + chart.getTitle(localizer);
                // The back link is relative: "deployment/" followed by the path-encoded deployment
                // name.
                backUrl = "deployment/" + WebUtil.urlPathEncode(this.deploymentName);

            } else {
            	
                LOGGER.debug("Getting deployment overview chart");

                // Overview mode uses the deployment series option instead.
                presetTypes =
                    StatisticsPresetType.getAllPresetTypesForSeriesOption(Option.SERIES_DEPLOYMENT);
                dataTypes =
                    StatisticsDataType.getAllTypesForSeriesOption(Option.SERIES_DEPLOYMENT, hubFeatureSet);
                chart =
                    this.statisticsService.findDeploymentOverviewStatisticsChart(this.chartNumber, ctx);

                // The chart title is inserted into the localized "Site Statistics: {0}" pattern.
                title = localizer.localize(new LocalizableMessage("Site Statistics: {0}", new Object[]{chart.getTitle(localizer)}));
                // Stripping the leading slash from "/deployments" gives the relative link
                // "deployments", matching the relative form of the other branch.
                backUrl = DisplayDeploymentListAction.URI.substring(1);
            }

            // Presets and data types are converted to localized JSON so the template can list them
            // as choices.
            final JSONArray jsonPresets = new JSONArray();
            for (StatisticsPresetType presetType : presetTypes) {
                jsonPresets.put(presetType.toJsonObject(localizer));
            }

            final JSONArray jsonDataTypes = new JSONArray();
            for (StatisticsDataType dataType : dataTypes) {
                // The hub feature set already chose the data types above.
                jsonDataTypes.put(dataType.toJsonObject(localizer));
            }

            // The deployment name goes in even when null, so the template can tell the two modes
            // apart.
            final VelocityContext vc = getTemplateEngine().initContext(request);
            vc.put(CONTEXT_KEY_TITLE, title);
            vc.put(CONTEXT_KEY_BASE_URL, backUrl);
            vc.put(CONTEXT_KEY_DEPLOYMENT_NAME, this.deploymentName);
            vc.put(CONTEXT_KEY_CHART_NUMBER, this.chartNumber);
            vc.put(CONTEXT_KEY_CHART_DEFINITION, chart.toJsonObject());
            vc.put(CONTEXT_KEY_PRESET_TYPES, jsonPresets);
            vc.put(CONTEXT_KEY_DATA_TYPES, jsonDataTypes);
            TemplateEngine.setTopMenuFocusDeployments(vc);
            // The OK status is set before the template writes the body.
            WebUtil.setWebResponseOK(request, response);
            getTemplateEngine().evaluate(TEMPLATE, vc, response);
            // Success is recorded only when rendering returned normally.
            this.audit.setSuccess();

        } catch (HubPermissionException ex) {
            this.audit.setFail(ex);
            handlePermissionsException(ex);
        } catch (StatisticsChartNotFoundException ex) {
            // The error names the chart number carried by the exception, and the user is
            // redirected to the deployment list.
            WebMessage message = new WebMessage(new LocalizableMessage("Could not find deployment statistics chart {0}", new Object[]{ex.getChartNumber()}));
            handleErrorRedirect(message, DisplayDeploymentListAction.URI);
        } catch (Exception ex) {
            // Any other failure, including one from the service or template, is wrapped for the
            // servlet container.
            throw new ServletException("Error trying to display deployment list statistics chart", ex);
        }
    }
}
