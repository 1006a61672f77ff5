/*
 * Deletes a named deployment together with all its versions. submit resolves the deployment
 * summary as the caller, answers 404 if none is found, deactivates it first when it is active,
 * then deletes it by name and identity and writes an empty JSON object. The audit registered in
 * the constructor receives the caller, the deployment identity and, after the body is written,
 * success. Permission failures mark it failed; other errors are logged and passed to the base
 * handler.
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
 * Action to delete a deployment and all its versions.
 */
public final class JsonDeploymentDelete extends JsonAction {
  private static final Logger log = LogManager.getLogger(JsonDeploymentDelete.class);

  private final DeploymentService service = ServiceLocator.getInstance().getDeploymentService();
  private final String deploymentName;
  private final Audit audit;

  /**
   * Creates the Action to delete the deployment with the provided name.
   *
   * @param deploymentName the name of the deployment to delete
   */
  public JsonDeploymentDelete(String deploymentName) {
    this.deploymentName = deploymentName;

    this.audit = new Audit(
        String.format("Deleted deployment '%s' and all its versions", deploymentName)
      , String.format("Cannot delete deployment '%s' and all its versions", deploymentName)
      , AuditObjectType.DEPLOYMENT
      , AuditOperation.DELETE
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
      
      // A null summary means no such deployment; sendError answers 404 and the method returns
      // before any service change, leaving the audit with no object id or outcome.
      if(deployment != null) {
        audit.setObjectID(deployment.getIdentity());
      } else {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
      }
      // Deactivation comes before deletion so an active deployment is taken out of service first;
      // if deactivation throws, deleteDeployment is never reached.
      if (deployment.isActivated()) {
        service.deactivateDeployment(deployment.getIdentity(), ctx);
      }
      // Both name and identity come from the resolved summary, not from the constructor argument.
      service.deleteDeployment(deployment.getName(), deployment.getIdentity(), ctx);

      try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
        writer.object().endObject();
      }
      // Marked only once the delete and the response body both completed.
      this.audit.setSuccess();
    } catch (HubPermissionException ex) {
      this.audit.setFail(ex);
      handlePermissionsException(ex);
    } catch (Exception ex) {
      log.error(ex.getMessage(), ex);
      handleException(ex);
    }
  }
}
