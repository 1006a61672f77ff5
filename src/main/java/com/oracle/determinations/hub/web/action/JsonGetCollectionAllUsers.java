/*
 * Looks up one collection, by id or by name taken from the JSON request body. It returns the
 * collection's details together with every authentication entity the caller may see and each
 * entity's roles in that collection. The response also carries the collection's project and
 * deployment reference counts, its deployment channels and whether channel overrides are allowed.
 * The audit messages are refined in steps as more is known: generic text at construction, then the
 * requested id or name, then the collection's actual name once it is found. A missing collection,
 * or a request with neither key, raises CollectionNotFoundException before any output is written.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.CollectionNotFoundException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.HubCollectionService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Gets the sub-set of properties associated with reading of an entire collection
 */
public final class JsonGetCollectionAllUsers extends JsonAction
{
   private static final Logger log = LogManager.getLogger(JsonGetCollectionAllUsers.class);
   
   /**
    * Each service is fetched from the locator once per action instance, when the instance is
    * constructed.
    */
   private final HubCollectionService collectionService = ServiceLocator.getInstance().getHubCollectionService();
   private final UserService userService = ServiceLocator.getInstance().getUserService();
   private final DeploymentService deploymentService = ServiceLocator.getInstance().getDeploymentService();
   
   private final Audit audit = new Audit(
         "Read collection and all its channels and users", 
         "Cannot read collection and all its channels and users", 
         AuditObjectType.COLLECTION, 
         AuditOperation.READ);

   public JsonGetCollectionAllUsers()
   {
      setAudit(audit);
   }

   /**
    * @see com.oracle.determinations.hub.web.action.JsonAction#submit()
    */
   @Override
   public void submit() throws ServletException, IOException
   {
      final AuthenticationToken auth = WebUtil.getAuthenticationToken(getRequest());
      final PermissionContext ctx = new PermissionContext(auth, null);
      audit.setAuthentication(ctx);
      final HttpServletResponse response = this.getResponse();
      try
      {
         assertLoggedIn(ctx);
         // obtain collection
         final JSONObject requestData = getRequestData();
         final HubCollection coll;
         // "CollectionId" takes precedence, so when both keys are present "CollectionName" is
         // ignored.
         if (requestData.has("CollectionId"))
         {
            final int collectionId = requestData.optInt("CollectionId");
            // The audit first names the requested id, so a failed lookup is recorded against it,
            // for example "Cannot read collection with id 7 and all its channels and users".
            audit.overrideMessages(String.format("Read collection with id %d and all its channels and users", collectionId), String.format("Cannot read collection with id %d and all its channels and users", collectionId));            
            coll = collectionService.getCollectionById(collectionId, ctx);
            if (coll != null)
            {
               // Once the collection is found, its real name replaces the id in both audit
               // messages.
               audit.overrideMessages(String.format("Read collection '%s' and all its channels and users", coll.getName()), String.format("Cannot read collection '%s' and all its channels and users", coll.getName()));
            }
            else
            {
               throw new CollectionNotFoundException("Unable to find collection", Integer.toString(collectionId));
            }
         } 
         else if (requestData.has("CollectionName"))
         {
            final String collectionName = requestData.optString("CollectionName");
            audit.overrideMessages(String.format("Read collection '%s' and all its channels and users", collectionName), String.format("Cannot read collection '%s' and all its channels and users", collectionName));
            coll = collectionService.getCollectionByName(collectionName, ctx);
            if (coll == null)
            {
               throw new CollectionNotFoundException("Unable to find collection", collectionName);
            }
         }
         else
         {
            // Reached when the body has neither "CollectionId" nor "CollectionName".
            throw new CollectionNotFoundException("Unable to find collection name or id");
         }
         // Only reached with a non-null collection, because every other path above throws.
         audit.setObjectID(coll.getId());
            
         // Get all the account users this logged in user can see
         final List<AuthenticationEntity> users = userService.getAuthEntitiesAll(false, true, ctx);
         final String collName = coll.getName();
         // The map must hold "Projects" and "Deployments" entries, because both are read by key
         // below to produce the counts.
         Map<String, List<String>> references = collectionService.getReferenceNames(collName,ctx);
         EnumSet<DeploymentChannel> channels = deploymentService.getDeploymentChannelsForCollection(collName, ctx);
         // All lookups finish before the writer opens, so a failure in any of them happens before
         // a success response has been started.
         final boolean allowOverrides = deploymentService.allowChannelOverrides(collName, ctx);
         try (final JSONWriter writer = JSONUtil.createJSONSuccessWriter(response))
         {
            // write out JSON users as response
            writer.object();
            writer.key("CollectionId").value(coll.getId());
            writer.key("CollectionName").value(coll.getName());
            writer.key("CollectionDescription").value(coll.getDescription());
            writer.key("OverrideDefaults").value(allowOverrides);
            // Written as true only when the collection's status equals
            // HubCollection.STATUS_ENABLED.
            writer.key("Enabled").value(coll.getStatus() == HubCollection.STATUS_ENABLED); 
            writer.key("Users").array();
            // Index is the zero-based position in the users list; for example, the third entity
            // gets 2.
            int idx = 0;
            for (final AuthenticationEntity u : users)
            {
               writer.object();
               writer.key("Index").value(idx++);
               writer.key("UserId").value(u.getId());
               writer.key("Identifier").value(u.getIdentifier());
               writer.key("Enabled").value(u.isEnabled());
               // ApiClient is the inverse of isUser, so each entity is exactly one of user or API
               // client.
               writer.key("ApiClient").value(!u.isUser());
               writer.key("Roles").array();              
               // Roles are looked up by the collection's name, not its id.
               writer.values(u.getPermissions().getRolesForCollection(coll.getName()));
               writer.endArray();
               writer.endObject();
            }
            writer.endArray();
            writer.key("ProjectCount").value(references.get("Projects").size());
            writer.key("DeploymentCount").value(references.get("Deployments").size());
            writer.key("Channels").array();
            for (final DeploymentChannel c : channels)
            {
               // Each channel is written using its toString form.
               writer.value(c.toString());
            }
            writer.endArray();
            writer.endObject();
         }
         audit.setSuccess();
      }
      catch (final HubPermissionException ex)
      {
         this.audit.setFail(ex);
         // Permission failures are logged at error level before the inherited handler runs.
         log.error("Failed to retrieve user list", ex);
         handlePermissionsException(ex);
      }
      catch (final Exception ex)
      {
         log.error(ex.getMessage(), ex);
         handleException(ex);
      }
   }
}
