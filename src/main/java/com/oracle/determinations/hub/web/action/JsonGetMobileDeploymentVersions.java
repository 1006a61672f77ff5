/*
 * Returns the mobile deployments with their activated version ids, together with the user's mobile
 * assessments and their statuses, in one JSON response. After the login check, it asks the
 * deployment service for deployment summaries and a name-to-version map, then reuses
 * JsonGetMobileAssessments.getMobileAssessments for the assessment list. The JSON is streamed
 * through a success writer as an object with "deployments" and "assessments" arrays. Permission
 * failures go to the permission handler, and any other exception is logged and passed to the
 * general handler.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.mobile.MobileAssessment;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JsonGetMobileDeploymentVersions extends JsonAction {
    private static final Logger LOGGER = LogManager.getLogger(JsonGetMobileDeploymentVersions.class);
    /**
     * Resolved once per action instance from the service locator.
     */
    private final DeploymentService deploymentService = ServiceLocator.getInstance().getDeploymentService();

    @Override
    public void submit() throws ServletException, IOException {
        PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null,
                isMobileContext());
        LOGGER.debug("Getting deployment versions");
        try {
            assertLoggedIn(ctx);

            List<Deployment> deployments = deploymentService.getMobileDeploymentSummaries(ctx);
            // Keyed by deployment name and looked up for each deployment below.
            Map<String, Integer> dvs = deploymentService.getActivatedDeploymentVersions(deployments, ctx);
            // Only the assessment list is used, and the account id in element 1 is dropped. This
            // call runs the Service Cloud SOAP queries for each qualifying deployment.
            List<MobileAssessment> assessments = (List<MobileAssessment>) JsonGetMobileAssessments.getMobileAssessments(ctx)[0];
            // All data lookups run before the writer opens, so a failure in them reaches the
            // handlers before any success JSON is written.
            try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(getResponse())) {
                writer.object();

                // deployments
                writer.key("deployments");
                writer.array();
                for (Deployment deployment : deployments) {
                    writer.object();
                    String deploymentName = deployment.getName();
                    writer.key("name").value(deploymentName);
                    // A name missing from the map yields null from get, and that null is passed to
                    // the writer as the value.
                    writer.key("activatedVersionId").value(dvs.get(deploymentName));
                    writer.endObject();
                }
                writer.endArray();

                // assessments
				writer.key("assessments");
				writer.array();

				for (MobileAssessment assessment : assessments) {
					writer.object();
					// Each entry carries only the row id ("ID|ObjectID" or "ID|NONE") and the
					// status name, with no rulebase or description.
					writer.key("id")
						.value(assessment.getRowId());
					writer.key("status")
						.value(assessment.getStatus()
							.name());
					writer.endObject();
				}

				writer.endArray();

                writer.endObject();
            }
        } catch (HubPermissionException ex) {
            handlePermissionsException(ex);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            handleException(ex);
        }
    }
}
