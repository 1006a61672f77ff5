/*
 * Lists deployment summaries as JSON, one object per deployment inside a "Deployments" array. The
 * constructor takes the deployment, collection and permission services and registers a read audit.
 * submit requires a logged-in caller, loads the summaries and all collections, and indexes the
 * collections by name. For each deployment it derives an activation status code, permission-gated
 * endpoint URLs, collection data, and a last-action text and timestamp from the first activation
 * history entry. Permission exceptions fail the audit and go to handlePermissionsException; other
 * exceptions are logged and passed to handleException.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.CompatibilityType;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentActivation;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.HubCollectionService;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.DateUtil;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.text.StringUtils;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Action to list all deployments.
 */
public final class JsonListDeployments extends JsonAction {

  /** Logger. */
  @SuppressWarnings("unused")
  private static final Logger log = LogManager.getLogger(JsonListDeployments.class);

  /** The service to use. */
  private final DeploymentService service;

  /** The service to use. */
  private final HubCollectionService hubCollectionService;

  /** The permission service to use. */
  private final PermissionService permissionService;

  /** The audit to use. */
  private final Audit audit;

  /**
   * Constructs the list deployments action.
   */
  public JsonListDeployments() {
    service = ServiceLocator.getInstance().getDeploymentService();
    hubCollectionService = ServiceLocator.getInstance().getHubCollectionService();
    permissionService = ServiceLocator.getInstance().getPermissionService();
    audit = new Audit("Read all deployments", "Cannot read all deployments", AuditObjectType.DEPLOYMENT, AuditOperation.READ);
    setAudit(audit);
    }

  /** {@inheritDoc} */
  @Override
  public void submit() throws ServletException, IOException {

    HttpServletRequest request = getRequest();
    HttpServletResponse response = getResponse();

    AuthenticationToken auth = WebUtil.getAuthenticationToken(request);

    PermissionContext ctx = new PermissionContext(auth, null);
    audit.setAuthentication(ctx);

    try {
      // This is inside the try, so any exception it raises goes through the handlers below and no
      // JSON is written.
      assertLoggedIn(ctx);
      TimeZone tz = WebUtil.getTimezone(request);
      Locale locale = WebUtil.getLocale(request);

      // Retrieve all deployments.
      List<Deployment> deployments = service.getAllDeploymentSummaries(ctx);

      List<HubCollection> collections = hubCollectionService.getAllCollections(true, ctx);

      // Same name index as in the project listing; a later duplicate name replaces the earlier
      // one.
      Map<String, HubCollection> collectionsByName = new HashMap<String, HubCollection>(collections.size());
      for (HubCollection coll : collections) {
        collectionsByName.put(coll.getName(), coll);
      }

      try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
        writer.object();
        writer.key("Deployments").array();
        for (Deployment deployment : deployments) {
          writer.object();
          // The code is 0 when not activated, 1 when activated in LATEST compatibility mode, and 2
          // when activated in any other mode. For example, an activated deployment in a non-LATEST
          // mode yields 2.
          int activationStatus = 0;
          if (deployment.isActivated()) {
            activationStatus = deployment.getCompatibilityMode() == CompatibilityType.LATEST ? 1 : 2;
            }

          // VIEW_DEPLOYMENT_DETAIL decides whether the three URLs below are filled and is also
          // reported as ShowDetails.
          boolean showDetails = permissionService.hasPermissionForTarget(ctx, SecuredOperation.VIEW_DEPLOYMENT_DETAIL, deployment);

          writer.key("ActivationStatus").value(activationStatus);
          writer.key("Activated").value(deployment.isActivated());
          writer.key("DeploymentId").value(deployment.getIdentity());
          writer.key("Name").value(deployment.getName());
          // Each URL is filled only with detail permission and the matching state; otherwise it is
          // "". The interview URL needs interview activation. The web service URL needs assess or
          // interview services. The embed URL needs activation plus the EMBEDJS channel.
          String interviewUrl = showDetails && deployment.isInterviewActivated() ? WebUtil.getInterviewUrl(request, deployment.getName()) : "";
          String webServiceUrl = showDetails && (deployment.isAssessServicesActive() || deployment.isInterviewServiceActive()) ? WebUtil.getWebServiceUrl(request, deployment.getName()) : "";
          String embedJSUrl = showDetails && deployment.isActivated() && deployment.getActiveChannels().contains(DeploymentChannel.EMBEDJS) ? WebUtil.getEmbedJSUrl(request, deployment.getName()) : "";
          writer.key("InterviewUrl").value(interviewUrl);
          writer.key("WebServiceUrl").value(webServiceUrl);
          writer.key("EmbedJSUrl").value(embedJSUrl);
          writer.key("MobileActivated").value(deployment.isMobileActivated());
          writer.key("ChatServiceActivated").value(deployment.isChatServiceActivated());
          Set<String> collectionNames = deployment.getCollectionNames();
          writer.key("CollectionNames").value(StringUtils.join(collectionNames, ", "));
          if (!collectionNames.isEmpty()) {
            // Uses the first name from the set's iterator. CollectionId is left out when that name
            // has no fetched collection.
            HubCollection coll = collectionsByName.get(collectionNames.iterator().next());
            if (coll != null) {
              writer.key("CollectionId").value(coll.getId());
              }
            }

          // Determine last action
          // The activation history comes newest first.
          List<DeploymentActivation> activations = deployment.getActivationHistory();
          // A null or empty history leaves the description "" and the order 0.
          DeploymentActivation lastActivation = (activations == null || activations.isEmpty()) ? null : activations.get(0);
          String lastActionDescription = "";
          long activationDate = 0;
          if (lastActivation != null) {
            String dateText = localize(DateUtil.formatFriendlyDate(lastActivation.getActionDate(),
                                                                   tz, locale));
            // The message text depends on the entry's activated flag; {0} is the user name and {1}
            // is the localized date text.
            if (lastActivation.isActivated()) {
              lastActionDescription = localize(new LocalizableMessage("Activated by {0}, {1}",
                                                                      new Object[] {lastActivation.getUserName(), dateText}));
              }
            else {
              lastActionDescription = localize(new LocalizableMessage("Deactivated by {0}, {1}",
                                                                      new Object[] {lastActivation.getUserName(), dateText}));
              }

            Date actionDate = lastActivation.getActionDate();
            // Only a non-null action date sets LastActionOrder; otherwise the order stays 0.
            if (actionDate != null) {
              activationDate = lastActivation.getActionDate().getTime();
              }
            }
          writer.key("LastActionDescription").value(lastActionDescription);
          writer.key("LastActionOrder").value(activationDate);

          // Usage trend is always reported as zero
          writer.key("UsageTrend").value(0L);
          // This is written after all fields, including the URLs it already gated.
          writer.key("ShowDetails").value(showDetails);

          writer.endObject();
          }

        writer.endArray();
        writer.endObject();
        }

      audit.setSuccess();
      }
    catch (HubPermissionException ex) {
      audit.setFail(ex);
      log.error("Failed to retrieve user list", ex);
      handlePermissionsException(ex);
      }
    catch (Exception ex) {
      log.error(ex.getMessage(), ex);
      handleException(ex);
      }
    }
  }
