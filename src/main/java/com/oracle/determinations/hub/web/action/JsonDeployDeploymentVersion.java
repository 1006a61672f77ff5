/*
 * Creates a new deployment from one version of an existing deployment and can activate it. submit
 * reads name, environment, comments, version number and activate flag from the JSON request,
 * noting each in the audit, then loads the source deployment's version, its snapshot and, when
 * set, its data service. It creates the new version from that snapshot for a single environment,
 * optionally activates it, and replies with an empty JSON success object.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.engine.Version;
import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JsonDeployDeploymentVersion extends JsonAction
{
	private final Audit audit;
	private static final Logger log = LogManager.getLogger(JsonDeployDeploymentVersion.class);
	/**
	 * Name of the source deployment, given to the constructor and used to look up the deployment
	 * summary.
	 */
	private final String existingEndpoint;

	public JsonDeployDeploymentVersion(String deployment)
	{
		existingEndpoint = deployment;
		audit = new Audit("Create new deployment from existing deployment ",
			"Could not create new deployment from existing deployment",
		AuditObjectType.DEPLOYMENT, AuditOperation.CREATE);
		setAudit(audit);
	}

	@Override
	public void submit() throws ServletException, IOException
	{
		final HttpServletResponse response = getResponse();
		// Every service call below uses this permission context, built from the request's
		// authentication token.
		final PermissionContext ctx = new PermissionContext(
			WebUtil.getAuthenticationToken(getRequest()), null);
		audit.setAuthentication(ctx);
		try
		{
			JSONObject requestData = getRequestData();
			String name = requestData.getString("name");
			audit.addDetail("name", name);
			String environment = requestData.getString("environment");
			audit.addDetail("environment", environment);
			String comments = requestData.getString("comments");
			audit.addDetail("comments", comments);
			audit.addDetail("deployment", existingEndpoint);
			// The version number of the source deployment to copy, not of the new deployment.
			int deploymentVersion = requestData.getInt("version");
			audit.addDetail("version", deploymentVersion);
			boolean activate = requestData.getBoolean("activate");
			audit.addDetail("activate", activate);
            DeploymentService deploymentService = ServiceLocator.getInstance().getDeploymentService();
			Deployment deployment = deploymentService.findDeploymentSummary(
				existingEndpoint, ctx);
            DeploymentVersion dv = deploymentService.getDeploymentVersion(deployment.getIdentity(), deploymentVersion, ctx);
			ByteBuffer snapshot = deploymentService.getDeploymentSnapshot(dv, ctx);
			DataService dataService = null;

			// A data service is looked up only when the source version references one; otherwise
			// null is passed on.
			if (dv.getDataServiceId() != null)
			{
				 dataService = ServiceLocator.getInstance().getDataServiceService().getById(dv.getDataServiceId(), ctx);
			}

			// The new version takes the source version's snapshot and mapping type, is marked with
			// Version.COMPATIBLE_VERSION, and gets a one-element environment list.
			DeploymentVersion newVersion = deploymentService.createDeploymentVersion(
			name, null, Version.COMPATIBLE_VERSION, comments,
			Arrays.asList(environment), snapshot, dv.getMappingType(), dataService, ctx);
			if (activate) {
                // Activation uses the new deployment's name and the new version's ID, but takes
                // its channels from the source deployment.
                deploymentService.activateDeployment(name, newVersion.getId(), deployment.getActiveChannels(), ctx);
			}
			try (final JSONWriter writer = JSONUtil
					.createJSONSuccessWriter(response))
			{
				writer.object().endObject();
			}
			audit.setSuccess();
		} catch (HubPermissionException ex)
		{
			audit.setFail(ex);
			log.error(ex.getMessage(), ex);
			handleException(ex);
		} catch (Exception ex)
		{
			audit.setFail(ex);
			log.error(ex.getMessage(), ex);
			handleException(ex);
		}
	}
	

}
