/*
 * Returns one collection's details and the number of users, projects and deployments assigned to
 * it. The request must carry CollectionId or CollectionName, and the id wins when both are
 * present. A lookup that finds nothing throws a not-found exception. The audit messages are
 * rewritten as the lookup goes on, so a failure names what was asked for. The three count queries
 * each take a one-element set holding the collection's name, and their results are looked up by
 * that name when the reply is written.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.CollectionNotFoundException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.HubCollectionService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class JsonGetCollection extends JsonAction {

  private static final Logger log = LogManager.getLogger(JsonGetCollection.class);
  private final HubCollectionService service = ServiceLocator.getInstance().getHubCollectionService();
  private final Audit audit = new Audit("Read collection", "Cannot read collection", AuditObjectType.COLLECTION,
      AuditOperation.READ);
  
  public JsonGetCollection() {
    setAudit(audit);
  }

  @Override
  public void submit() throws ServletException, IOException {
    AuthenticationToken auth = WebUtil.getAuthenticationToken(getRequest());
    PermissionContext ctx = new PermissionContext(auth, null);
    audit.setAuthentication(ctx);
    final HttpServletResponse response = getResponse();

    try {
      // The login check runs before the request body is read.
      assertLoggedIn(ctx);
      JSONObject requestData = getRequestData();

      HubCollection coll;
      if (requestData.has("CollectionId")) {
        int collectionId = requestData.optInt("CollectionId");
        // Messages first cite the id so a failed lookup names it. Once the collection is found,
        // they are rewritten with its name.
        audit.overrideMessages(String.format("Read collection with id %d", collectionId), String.format("Cannot read collection with id %d", collectionId));
        coll = service.getCollectionById(collectionId, ctx);
        if (coll == null) {
          throw new CollectionNotFoundException("Unable to find collection", Integer.toString(collectionId));
        }
        audit.overrideMessages(String.format("Read collection '%s'", coll.getName()), String.format("Cannot read collection '%s'", coll.getName()));
        audit.setObjectID(coll.getId());
        // Success is marked as soon as the collection is found, before the counts are fetched or
        // the reply is written.
        audit.setSuccess();
        
      } else if (requestData.has("CollectionName")) {
        String collectionName = requestData.optString("CollectionName");
        audit.overrideMessages(String.format("Read collection '%s'", collectionName), String.format("Cannot read collection '%s'", collectionName));
        coll = service.getCollectionByName(collectionName, ctx);
        if (coll == null) {
          throw new CollectionNotFoundException("Unable to find collection", collectionName);
        }
        audit.setObjectID(coll.getId());
        audit.setSuccess();
        
      } else {
        // Neither key is present. This exception is handled by the generic handler below, not the
        // permission one.
        throw new CollectionNotFoundException("Unable to find collection name or id");
      }

      String collName = coll.getName();
      // Each count query is keyed by collection name, so the same name is used below to read each
      // result.
      Set<String> collNames = Collections.singleton(collName);

      Map<String, List<String>> usersByColl = service.getUserNamesByCollection(collNames, ctx);
      Map<String, List<String>> projectsByColl = service.getProjectNamesByCollection(collNames, ctx);
      Map<String, List<String>> deploymentsByColl = service.getDeploymentNamesByCollection(collNames, ctx);
      
      // Write output JSON
      try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
        writer.object();
        writer.key("CollectionId").value(coll.getId());
        writer.key("CollectionName").value(coll.getName());
        writer.key("CollectionDescription").value(coll.getDescription());
        // True only when the status equals STATUS_ENABLED; any other status is reported as false.
        writer.key("Enabled").value(coll.getStatus() == HubCollection.STATUS_ENABLED);
        writer.key("UserCount").value(usersByColl.get(collName).size());
        writer.key("ProjectCount").value(projectsByColl.get(collName).size());
        writer.key("DeploymentCount").value(deploymentsByColl.get(collName).size());
        // End object
        writer.endObject();
      }
    } catch (HubPermissionException e) {
      // Only permission failures are audited as failures here. Not-found and other errors are
      // logged and passed to handleException.
      audit.setFail(e);
      log.error("Failed to retrieve collection information", e);
      handlePermissionsException(e);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      handleException(e);
    }
  }

}
