/*
 * Deactivates a named deployment for the calling user and answers with an empty JSON object.
 * submit loads the deployment summary, records its activated version id on the audit, and calls
 * the deployment service only if the deployment is currently activated. A deployment that is
 * already inactive still gets the success body, but the audit is not marked as a success.
 * Permission failures are recorded on the audit; other errors are logged and handed to the base
 * class.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Action to un-deploy a deployment.
 */
public final class JsonDeploymentDeactivate extends JsonAction {
  private static final Logger log = LogManager.getLogger(JsonDeploymentDeactivate.class);

  /**
   * Resolved from the service locator when the action is constructed; used for both the summary
   * lookup and the deactivation.
   */
  private final DeploymentService service = ServiceLocator.getInstance().getDeploymentService();
  private final String deploymentName;
  private final Audit audit;

  /**
   * Creates the Action to deactivate the deployment with the provided name.
   *
   * @param deploymentName the name of the deployment to deactivate
   */
  public JsonDeploymentDeactivate(String deploymentName) {
    this.deploymentName = deploymentName;

    // The audit type is DEPLOYMENT_VERSION because the object id recorded in submit is a version
    // id, not the deployment identity.
    this.audit = new Audit(
        String.format("Deactivated deployment '%s'", deploymentName)
      , String.format("Cannot deactivate deployment '%s'", deploymentName)
      , AuditObjectType.DEPLOYMENT_VERSION
      , AuditOperation.UPDATE
      , log
    );
    this.setAudit(this.audit);
  }

  @Override
  public void submit() throws ServletException, IOException {
    HttpServletResponse response = this.getResponse();

    PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(this.getRequest()), null);
    this.audit.setAuthentication(ctx);
    try {
      Deployment deployment = service.getDeploymentSummary(deploymentName, ctx);

      // Read before the activation check, so the id is that of the version that was active when
      // the request arrived.
      audit.setObjectID(deployment.getActivatedVersionId());
      // Makes repeated requests harmless: an inactive deployment skips the service call and the
      // success mark.
      if(deployment.isActivated()) {
        service.deactivateDeployment(deployment.getIdentity(), ctx);

        this.audit.setSuccess();
      }

      // Written whether or not anything was deactivated, so the client cannot tell the two cases
      // apart from the body.
      try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
        writer.object().endObject();
      }
    } catch (HubPermissionException ex) {
      this.audit.setFail(ex);
      handlePermissionsException(ex);
    } catch (Exception ex) {
      log.error(ex.getMessage(), ex);
      handleException(ex);
    }
  }
}
