/*
 * Deletes the project named in the request's "project" field and answers with an empty JSON
 * object. The audit is created with generic messages when the action is constructed. submit sets
 * the user and then, once the name is read, replaces the messages and sets the object ID before
 * deleting. A permission failure during the delete is therefore recorded against that project.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ProjectService;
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
 * Delete a project.
 * Required parameters : project: name of the project to delete
 */
public final class JsonProjectDelete
  extends JsonAction {
  public static final String          URI     = "/projects/delete";

  private static final Logger log     = LogManager.getLogger(JsonProjectDelete.class);

  private final ProjectService service = ServiceLocator.getInstance().getProjectService();
  /**
   * Built with messages that have no project name; submit overrides them once the name is known.
   */
  private final Audit           audit  = new Audit("Deleted project", "Cannot delete project", AuditObjectType.PROJECT, AuditOperation.DELETE, log);

  public JsonProjectDelete(){
    this.setAudit(audit);
  }

  @Override
  public byte requiresFeatures() {
    return 2;
  }

  @Override
  public void submit()
    throws ServletException, IOException {
    final HttpServletResponse response = getResponse();

    final PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
    // Set before the try block, so the audit has the user even if reading the request fails.
    audit.setAuthentication(ctx);
    try {

      final String projectName = getRequestData().getString("project");
      audit.overrideMessages(String.format("Deleted project '%s'", projectName), String.format("Cannot delete project '%s'", projectName));
      // The ID is resolved before deleteProject runs, while the name still refers to an existing
      // project.
      audit.setObjectID(Audit.getProjectID(projectName));
     
      service.deleteProject(projectName, ctx);

      // Success is recorded before the response is written. A later write error goes to the
      // generic catch and does not change the audit.
      audit.setSuccess();
      try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
        writer.object().endObject();
      }
    }catch (final HubPermissionException ex) {
      audit.setFail(ex);
      handlePermissionsException(ex);
    } catch (final Exception ex) {
      // Only permission errors mark the audit failed; other exceptions are logged and passed to
      // handleException.
      log.error(ex.getMessage(), ex);
      handleException(ex);
    }
  }
}
