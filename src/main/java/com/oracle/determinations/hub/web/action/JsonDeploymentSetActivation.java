/*
 * Activates a named deployment for one version on a set of channels, or deactivates it when the
 * resolved channel set is empty. submit reads channels, collection and version from the JSON body,
 * settles the final channel set and target collection, then takes one of two paths. The empty path
 * deactivates and may move the collection; the other checks the mobile feature switch, loads the
 * version, checks the new collection against the version's data service, moves the collection,
 * validates the rulebase for the Interview Service and activates. The audit's messages, type,
 * object id and details are rewritten to describe whichever path ran.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.DeploymentUnsupportedException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.MaximumActivactionsExceededException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Action to deploy a deployment.
 */
public final class JsonDeploymentSetActivation extends JsonAction {
  private static final Logger log = LogManager.getLogger(JsonDeploymentSetActivation.class);

  private final DeploymentService service = ServiceLocator.getInstance().getDeploymentService();
  private final DataServiceService dsService = ServiceLocator.getInstance().getDataServiceService();
  /**
   * Consulted only for the hub feature set, to see whether the mobile channel is enabled.
   */
  private final ConfigPropertyService config = ServiceLocator.getInstance().getConfigPropertyService();
  private final String deploymentName;
  private final Audit audit;

  /**
   * Creates the Action to activate the deployment with the provided name.
   *
   * @param deploymentName the name of the deployment to activate
   */
  public JsonDeploymentSetActivation(String deploymentName) {
    this.deploymentName = deploymentName;

    this.audit = new Audit(
        String.format("Activated deployment '%s'", deploymentName)
      , String.format("Cannot activate deployment '%s'", deploymentName)
      , AuditObjectType.DEPLOYMENT_VERSION
      , AuditOperation.UPDATE
      , log
    );
    this.setAudit(this.audit);
  }

  @Override
  public void submit() throws ServletException, IOException  {
    HttpServletResponse response = this.getResponse();

    PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(this.getRequest()), null);
    this.audit.setAuthentication(ctx);
    try {
      JSONObject requestData = this.getRequestData();

      Deployment deployment = service.getDeploymentSummary(deploymentName, ctx);

      // Requested channels start empty and are filled from the optional channels array; each
      // element is cast to String and converted by DeploymentChannel.fromString.
      EnumSet<DeploymentChannel> channels = EnumSet.noneOf(DeploymentChannel.class);
      JSONArray jsonChannels = requestData.optJSONArray("channels");
      if(jsonChannels != null) {
        for (Object channel : jsonChannels) {
          channels.add(DeploymentChannel.fromString((String) channel));
        }
      }
      // A non-empty requested collection counts as a change only if the deployment is not already
      // in it; an empty value falls back to the first of the deployment's current collections with
      // no change. For example, with current collections {A}, a request for B gives newCollection
      // B and a change, while an empty request gives A and no change.
      String newCollection = requestData.optString("collection");
      Set<String> collectionNames = deployment.getCollectionNames();
      boolean collectionChanged = false;
      if (newCollection.length() > 0) {
        collectionChanged = !collectionNames.contains(newCollection);
      } else if (!collectionNames.isEmpty()) {
        newCollection = collectionNames.iterator().next();
      }
      if (newCollection.length() > 0) {
        // When the collection enforces channels, that set replaces the requested one entirely, so
        // even a request that lists channels ends up on the deactivation path if the enforced set
        // is empty.
        EnumSet<DeploymentChannel> enforcedChannels = service.getEnforcedChannelsForCollection(newCollection, ctx);
        if (enforcedChannels != null) {
          channels = enforcedChannels;
        }
      }

      // Empty channel set: the audit is switched to a deployment-level deactivation record, with
      // the deployment identity as object id.
      if (channels.isEmpty()) {
        this.audit.overrideMessages(
            String.format("Deactivated deployment '%s'", deploymentName)
          , String.format("Cannot deactivate deployment '%s'", deploymentName)
          , AuditObjectType.DEPLOYMENT
          , AuditOperation.UPDATE
        );

        audit.setObjectID(deployment.getIdentity());

        // No channels defined. Treat as deactivation.
        if (deployment.isActivated()) {
          service.deactivateDeployment(deployment.getIdentity(), ctx);
        }
        // On this path the collection is still moved even if the deployment was not active.
        if (collectionChanged) {
          Set<String> collections = Collections.singleton(newCollection);
          audit.addDetail("collections", collections);
          service.setCollectionsForDeployment(deployment.getIdentity(), collections, ctx);
        }
      } else {
        // If configured, don't deploy to 'mobile'.
        if(!config._getHubFeatureSet().isEnabledMobile() && channels.contains(DeploymentChannel.MOBILE)) {
          // Thrown before the version is loaded, so a mobile request while mobile is disabled
          // changes nothing.
          throw new HubRuntimeException("Request to deploy using the disabled mobile feature denied.");
        }

        // Read with getInt, unlike the optional fields above; it is needed only on the activation
        // path.
        int versionNo = requestData.getInt("version");

        DeploymentVersion version = service.getDeploymentVersion(deployment.getIdentity(), versionNo, ctx);

        // The object id becomes the version id, matching the DEPLOYMENT_VERSION type set in the
        // constructor.
        this.audit.setObjectID(version.getId());

        audit.overrideMessages(
            String.format("Activated version '%d' for deployment '%s'", versionNo, deploymentName)
          , String.format("Cannot activate version '%d' for deployment '%s'", versionNo, deploymentName)
        );

        if (channels != null && channels.size() > 0) {
          audit.addDetail("services", channels);
        }
        audit.addDetail("versionNo", versionNo);

        // Checked only when the collection is changing and the version carries a data service id;
        // a data service that resolves to null skips the check. The HubPermissionException thrown
        // here stops before any collection or activation change and is recorded as a failure on
        // the audit.
        if (collectionChanged && version.getDataServiceId() != null) {
          // Check if the collection name is allowed if we have a DS ID on the version.
          DataService ds = dsService._getById(version.getDataServiceId());
          if (ds != null) {
            Set<String> dataServiceCollections = ds.getCollectionNames();
            if (!dataServiceCollections.contains(newCollection)) {
              throw new HubPermissionException(new LocalizableMessage("Cannot change the collection. The data service '{0}' of the deployment does not have access to the collection.", ds.getName()), false);
            }
          }
        }
        // Applied before validation and activation, so a later validation or activation failure
        // leaves the deployment in the new collection.
        if (collectionChanged) {
          Set<String> collections = Collections.singleton(newCollection);
          audit.addDetail("collections", collections);
          service.setCollectionsForDeployment(deployment.getIdentity(), collections, ctx);
        }

        try {
          // Validation runs first so an unsupported rulebase is never activated. Exceeding the
          // activation limit is handled here and returns without marking the audit a success or
          // writing the success body.
          validateRulebaseForActivation(version, channels, ctx);
          service.activateDeployment(deploymentName, version.getId(), channels, ctx);
        } catch(MaximumActivactionsExceededException e) {
          handleException(e);
          return;
        }
      }

      // On both paths, success is marked before the response body is written.
      this.audit.setSuccess();

      try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
        writer.object().endObject();
      }
    } catch (HubPermissionException ex) {
      this.audit.setFail(ex);
      handlePermissionsException(ex);
    } catch (DeploymentUnsupportedException ex) {
      handleException(ex);
    } catch (Exception ex) {
      log.error(ex.getMessage(), ex);
      handleException(ex);
    }
  }

  /**
   * Checks versions for illegal rulebase features before
   * activating. Throws DeploymentUnsupportedException if any features are
   * incompatible with IS.
   *
   * @param version             The version to validate.
   * @param activatedServices   The activated services.
   * @param ctx                 The permission context.
   */
  public static void validateRulebaseForActivation(
      DeploymentVersion version, Set<DeploymentChannel> activatedServices, PermissionContext ctx) {
    try {
      // Only the Interview Service channel is checked; any other channel set returns without
      // reading the snapshot.
      if (activatedServices.contains(DeploymentChannel.INTERVIEW_SERVICE)) {
        DeploymentService deployService = ServiceLocator.getInstance().getDeploymentService();
        // The stored project snapshot of the version is turned into interview rulebase bytes by
        // the rulebase DAO and loaded as a Rulebase for inspection.
        ByteBuffer projectSnapshot = deployService.getDeploymentSnapshot(version, ctx);
        byte[] rulebaseData = ServiceLocator.getInstance()._getRulebaseDAO().getInterviewFromProjectData(projectSnapshot.array());

        Rulebase rb = Rulebase.getRulebase(new ByteBufferInputStream(ByteBuffer.wrap(rulebaseData)));

        // Each entity may have at most one upload group, and that group may set neither a maximum
        // file count above zero nor a mapping file prefix; the first violation found throws.
        for (Entity ent : rb.getEntities()) {
          if (ent.getUploadGroups().size() > 1) {
            throw new DeploymentUnsupportedException(new LocalizableMessage("Multiple uploads per entity are not supported for the Interview Service."));
          }
          for (UploadGroup group : ent.getUploadGroups()) {
            if (group.getMaximumFiles() > 0) {
              throw new DeploymentUnsupportedException(new LocalizableMessage("Maximum file restrictions for uploads are not supported for the Interview Service."));
            }
            if (group.getMappingFilePrefix() != null) {
              throw new DeploymentUnsupportedException(new LocalizableMessage("Upload file prefixes are not supported for the Interview Service."));
            }
          }
        }
      }
    } catch (Exception ex) {
      // Every exception, including the specific ones thrown above, is rewrapped, so callers
      // receive one DeploymentUnsupportedException whose message embeds the cause's message.
      throw new DeploymentUnsupportedException(new LocalizableMessage("Error validating deployment activations: {0}", ex.getMessage()), ex);
    }
  }
}
