/*
 * Sets the collection of the project named in the constructor from the request's "collection"
 * value and answers with an empty JSON object. It loads the project by name, records its ID in the
 * audit and decides whether anything changed. The service is called, with a one-element set, only
 * when the value is non-empty and not already among the project's collection names. The audit is
 * marked successful whether or not a change was made.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Project;
import com.oracle.determinations.hub.service.ProjectService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Update project's collection
 */
public final class JsonProjectSetCollection extends JsonAction{
  private static final Logger           log     = LogManager.getLogger(JsonProjectSetCollection.class);
  private final ProjectService          service = ServiceLocator.getInstance().getProjectService();

  private final String                  projectName;
  private final Audit                   audit;

  public JsonProjectSetCollection(final String projectName){
    this.projectName = projectName;
    audit = new Audit(String.format("Updated collection for project '%s'",projectName),
                      String.format("Cannot update collection for project '%s'",projectName),
                      AuditObjectType.PROJECT, AuditOperation.UPDATE, log);
    this.setAudit(audit);
  }

  @Override
  public byte requiresFeatures(){
    return 2;
  }

  @Override
  public void submit()
    throws ServletException, IOException{
    final HttpServletResponse response = getResponse();
    
    final PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
    audit.setAuthentication(ctx);
    try {
      final JSONObject requestData = getRequestData();
      // get project
      final Project project = service.getProjectByName(projectName, ctx);
      audit.setObjectID(project.getId());
      final String newCollection = requestData.optString("collection");
      // For example, if the project has collections "A" and "B", a request for "B" calls nothing.
      // A request for "C" sets the collections to {"C"}, and an empty value is treated as no
      // change.
      final boolean collectionChanged =  newCollection.length() > 0 && !project.getCollectionNames().contains(newCollection);

      if (collectionChanged) {
        // The audit detail is added only when a change is actually sent to the service.
        audit.addDetail("collections", new String[] {newCollection});
        // Collections.singleton gives an immutable one-element set.
        final Set<String> collections = Collections.singleton(newCollection);
        service.setCollectionsForProject(project.getId(), collections, ctx);
      }
      try(JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
        writer.object();
        //empty response object
        writer.endObject();
      }
      // Reached after the response is written, on both the changed and unchanged paths.
      audit.setSuccess();
    } catch (final HubPermissionException ex) {
      audit.setFail(ex);
      handlePermissionsException(ex);
    } catch (final Exception ex) {
      // Other exceptions are logged and passed to handleException without marking the audit
      // failed.
      log.error(ex.getMessage(), ex);
      handleException(ex);
    }
  }
}
