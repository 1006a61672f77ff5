/*
 * Validates a statistics chart definition posted as JSON by a logged-in user and sends it back
 * with the server time and any validation messages. The submit method checks login, parses the
 * chart from the request body, collects localized error strings, and fills in a concrete date
 * range when the chart uses a limit instead of explicit dates. Validation problems do not fail the
 * request: they go into the errors array of a normal success response, and the audit is still
 * marked successful. Permission failures are audited as failures, and any other exception is
 * logged and passed to the shared handler.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.StatisticsChart;
import com.oracle.determinations.hub.util.HubLocalizer;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JsonValidateDeploymentStatisticsChartAction extends JsonAction {
    private static final Logger LOGGER = LogManager.getLogger(JsonValidateDeploymentStatisticsChartAction.class);

    // JSON keys
    private static final String JSON_KEY_CHART_DEF = "chartDef";

    private static final String JSON_KEY_SERVER_TIME = "serverTime";

    private static final String JSON_KEY_ERRORS = "errors";

    /**
     * One audit record covers the whole request. The constructor registers it with the base class,
     * and its default messages are replaced with ones that name the chart once a valid caption is
     * known.
     */
    private final Audit audit = new Audit(
        "Validated deployment statistics chart",
        "Cannot validate deployment statistics chart",
        AuditObjectType.STATISTICS_CHART_DATA,
        AuditOperation.VALIDATE,
        LOGGER
    );

    public JsonValidateDeploymentStatisticsChartAction() {
        super();
        setAudit(audit);
    }

    @Override
    public void submit() throws ServletException, IOException {
        LOGGER.debug("Handling request to validate deployment statistics chart");

        try {
            // The permission context carries only the caller's token, with no object attached, and
            // the login check runs before the request body is parsed.
            PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
            assertLoggedIn(ctx);
            audit.setAuthentication(ctx);

            StatisticsChart chart = StatisticsChart.parseFromJSONObject(getRequestData());
            audit.addDetail("chart", chart);

            // A single timestamp is taken so that a limit-based range and the reported server time
            // are computed from the same moment.
            Date currentDate = new Date();

            HubLocalizer localizer = getLocalizer();
            JSONArray jsonErrors = new JSONArray();

            // Errors accumulate instead of stopping the checks, so a chart with no preset type and
            // neither a limit nor a range yields two messages. The caption is checked only when
            // the preset type says it is required.
            if (chart.getPresetType() == null) {
                jsonErrors.put(localizer.localize(new LocalizableMessage("The chart preset type has not been provided")));
            } else if (chart.getPresetType().isCaptionRequired()) {
                String caption = chart.getCaption();
                if (caption == null || caption.trim().length() < 1) {
                    jsonErrors.put(localizer.localize(new LocalizableMessage("The chart caption has not been provided")));
                } else {
                    // With a valid caption the audit messages name the chart, e.g. a caption of
                    // Sales gives Validated deployment statistics chart 'Sales'.
                    audit.overrideMessages(
                        String.format("Validated deployment statistics chart '%s'", caption),
                        String.format("Cannot validate deployment statistics chart '%s'", caption)
                    );
                }
            }

            // Without a limit, both ends of an explicit range are needed, and the start may equal
            // the end but not come after it. With a limit, any posted range is replaced by the one
            // computed from the limit and the current time, with index 0 as the start and index 1
            // as the end.
            if (chart.getLimit() == null) {
                Date rangeFrom = chart.getRangeFrom();
                Date rangeTo = chart.getRangeTo();
                if (rangeFrom == null || rangeTo == null) {
                    jsonErrors.put(localizer.localize(new LocalizableMessage("The chart does not have a limit or date range provided")));
                } else if (rangeFrom.after(rangeTo)) {
                    jsonErrors.put(localizer.localize(new LocalizableMessage("The start of the date range provided is after the end of the date range provided")));
                }
            } else {
                Date[] range = StatisticsChart.getDateRange(chart.getLimit(), currentDate);
                chart.setRangeFrom(range[0]);
                chart.setRangeTo(range[1]);
            }

            // The response carries the chart, possibly with a computed range, the server time and
            // the error list, which is empty when the chart is valid.
            try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(getResponse())) {
                writer.object();
                writer.key(JSON_KEY_CHART_DEF).value(chart.toJsonObject());
                writer.key(JSON_KEY_SERVER_TIME).value(JSONUtil.getLocalDateTimeAsJsonObject(currentDate));
                writer.key(JSON_KEY_ERRORS).value(jsonErrors);
                writer.endObject();
            }

            audit.setSuccess();
        } catch (HubPermissionException ex) {
            audit.setFail(ex);
            handlePermissionsException(ex);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            handleException(ex);
        }
    }
}
