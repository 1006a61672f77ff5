/*
 * Renders the detail page for one named deployment. submit builds a PermissionContext from the
 * request's authentication token and the deployment name, then loads the deployment with its
 * versions, the collections the user may activate into, and the deployment's statistics charts. It
 * turns these into one JSON object that the Velocity template reads under the key "page-data". The
 * Audit built in the constructor is registered with the base Action and updated in submit with the
 * caller, the object ID and the outcome. A permission failure goes to the base handler, and a
 * missing deployment redirects to the deployment list with an error message.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.ProjectNotFoundException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.StatisticsChart;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.StatisticsService;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.hub.util.DateUtil;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.TemplateEngine;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.text.StringUtils;

import java.io.IOException;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.velocity.VelocityContext;

public class DisplayDeploymentAction extends Action {

    private static final Logger log = LogManager.getLogger(DisplayDeploymentAction.class);
    /**
     * Velocity template that receives the assembled page data.
     */
    private static final String pageTemplate = "hub/templates/deployment.vm";

    /**
     * Used for the service lookup, the permission context, the audit messages and the not-found
     * error text.
     */
    private final String deploymentName;
    private final DeploymentService deploymentService = ServiceLocator.getInstance().getDeploymentService();
    private final ConfigPropertyService configService = ServiceLocator.getInstance().getConfigPropertyService();
    private final UserService userService = ServiceLocator.getInstance().getUserService();
    private final DataServiceService dataServiceService = ServiceLocator.getInstance().getDataServiceService();
    private final StatisticsService statisticsService = ServiceLocator.getInstance().getStatisticsService();
	/**
	 * Kept as a field so submit can update the same Audit instance that the constructor handed to
	 * setAudit.
	 */
	private Audit audit;
    
    public DisplayDeploymentAction(String deploymentName) {
        this.deploymentName = deploymentName;
	    // The deployment name is embedded in both audit messages; for a deployment named
	    // "Benefits" the success text is "Read deployment 'Benefits'".
	    audit = new Audit(
				String.format("Read deployment '%s'", deploymentName),
				String.format("Cannot read deployment '%s'", deploymentName),
				AuditObjectType.DEPLOYMENT, AuditOperation.READ);
        setAudit(audit);
    }
    
    @Override
    public void submit() throws ServletException, IOException {
        log.debug("submit");
        // The context is scoped to this deployment name, unlike the list page, which passes null.
        PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), deploymentName);
        // Authentication is attached before any service call, so a failure recorded below
        // identifies the caller.
        this.audit.setAuthentication(ctx);
	    JSONObject pageData = new JSONObject();
        JSONObject channelDefaultsByCollection = new JSONObject();
		Deployment deployment;
	    Set<String> newCollections;
	    List<StatisticsChart> deploymentCharts;
		try {
            deployment = this.deploymentService.getDeploymentWithVersions(this.deploymentName, ctx);
		    // The object ID is only recorded when the lookup actually returned a deployment.
		    if(deployment!=null){
			    audit.setObjectID(deployment.getIdentity());
		    }
		    // Collections where the user may perform ACTIVATE_DEPLOYMENT; they become the
		    // "newCollections" page entry and drive the channel-default loop below.
		    newCollections = this.userService.getCollectionsForNewObject(SecuredOperation.ACTIVATE_DEPLOYMENT, ctx);
            deploymentCharts = this.statisticsService.findDeploymentSpecificStatisticsCharts(deployment, ctx);
			// Each collection with enforced channels gets an array of channel names under its own
			// key; a collection whose lookup returns null gets no key at all, so the template sees
			// only collections that enforce something.
			for (String coll : newCollections) {
                EnumSet<DeploymentChannel> defaults = deploymentService.getEnforcedChannelsForCollection(coll, ctx);
				if (defaults != null) {
                    JSONArray defaultChannels = new JSONArray();
                    for (DeploymentChannel ch : defaults) {
                        defaultChannels.put(ch.toString());
                    }
                    channelDefaultsByCollection.put(coll, defaultChannels);
                }
            }
		    // Success is marked only after every lookup in the block has returned.
		    this.audit.setSuccess();
		} catch (HubPermissionException e) {
		    this.audit.setFail(e);
			// Returning stops the method, so no page is rendered after the permission handler has
			// produced its response.
			handlePermissionsException(e);
			return;
		} catch (ProjectNotFoundException e) {
		    // The error message names the requested deployment, and the user is sent back to the
		    // deployment list URI.
		    WebMessage message = new WebMessage(new LocalizableMessage("Cannot find deployment '{0}'", new Object[]{this.deploymentName}), WebMessage.ERROR);
			handleErrorRedirect(message, DisplayDeploymentListAction.URI);
			return;
		} catch (Exception e) {
			// Any other failure is wrapped so the servlet container sees a ServletException with
			// the original cause.
			throw new ServletException("Error getting deployment", e);
		}
        
        // Counts versions whose snapshot date is strictly after the cutoff; with versions at 5, 20
        // and 45 days ago the count is 2.
        Date thirtyDaysAgo = DateUtil.getThirtyDaysAgo();
        int recentUploads = 0;
        for (DeploymentVersion version : deployment.getVersions()) {
            if (version.getSnapshotDate().after(thirtyDaysAgo)) {
                ++recentUploads;
            }
        }
        pageData.put("deploymentId", deployment.getIdentity());
        pageData.put("deploymentName", deployment.getName());
        JSONObject activated = new JSONObject();
        pageData.put("activated", activated);
        EnumSet<DeploymentChannel> channels = deployment.getActiveChannels();
        boolean isActivated = deployment.isActivated();
        // Every DeploymentChannel value gets an entry, true only when the deployment is activated
        // and the channel is active; an unactivated deployment shows all channels false even if it
        // has active channels stored.
        for (DeploymentChannel c : DeploymentChannel.values()) {
            activated.put(c.toString(), (isActivated && channels.contains(c)));
        }
        JSONArray activeChannels = new JSONArray();
        pageData.put("activeChannels", activeChannels);
        // The activeChannels array stays empty unless the deployment is activated.
        if (isActivated) {
            for (DeploymentChannel channel : deployment.getActiveChannels()) {
                activeChannels.put(channel.toString());
            }
        }
        DeploymentVersion deploymentVersion = null;
        // "deployedVersion" is set only when an activated version ID exists and matches a version
        // in the loaded list.
        if (deployment.getActivatedVersionId() != null) {
          deploymentVersion = deployment.getVersionById(deployment.getActivatedVersionId());
        }
        if (deploymentVersion != null) {
            pageData.put("deployedVersion", deploymentVersion.getDeploymentVersion());
            if (deploymentVersion.getDataServiceId() != null) {
                try {
                    // A data service that cannot be found leaves "dataServiceName" unset rather
                    // than failing the page.
                    DataService ds = this.dataServiceService._getById(deploymentVersion.getDataServiceId());
                    if (ds != null) {
                        pageData.put("dataServiceName", ds.getName());
                    }
                } catch (HubRuntimeException e) {
                    throw new ServletException("Error getting loading data service information", e);
                }
            }
        }
        if (deployment.getLatestVersion() != null) {
            pageData.put("latestVersion", deployment.getLatestVersion().getDeploymentVersion());
        }
        // The compatibility mode enum value is passed as lowercase text.
        pageData.put("compatibilityMode", deployment.getCompatibilityMode().toString().toLowerCase());
        JSONObject userObj = new JSONObject();
        // The admin flag is evaluated against this specific deployment, not hub-wide.
        userObj.put("isDeploymentAdmin", ctx.getUserRoles().isDeploymentAdminFor(deployment));
        pageData.put("user", userObj);
        JSONObject channelURLs = new JSONObject();
        pageData.put("channelURLs", channelURLs);
        // All three channel URLs are derived from the current request and the deployment name.
        channelURLs.put("interview", WebUtil.getInterviewUrl(this.getRequest(), deployment.getName()));
        channelURLs.put("webservice", WebUtil.getWebServiceUrl(this.getRequest(), deployment.getName()));
        channelURLs.put("embedjs", WebUtil.getEmbedJSUrl(this.getRequest(), deployment.getName()));
        
        // Collection names are joined with a comma and space, so ["A", "B"] becomes "A, B".
        pageData.put("collectionName", StringUtils.join(deployment.getCollectionNames(), ", "));
        pageData.put("newCollections", newCollections);
        pageData.put("channelDefaults", channelDefaultsByCollection);

        JSONArray charts = JSONUtil.addNewArray(pageData, "charts");
        for (StatisticsChart chart : deploymentCharts) {
            charts.put(chart.toJsonObject());
        }

        JSONArray summaryMessages = JSONUtil.addNewArray(pageData, "summaryMessages");
        // Exactly one version uses the singular text; any other count, including 0, fills the
        // plural pattern, e.g. 3 gives "3 versions in this deployment".
        summaryMessages.put(localize(deployment.getVersions().size() == 1 ? new LocalizableMessage("1 version in this deployment")
                : new LocalizableMessage("{0} versions in this deployment", new Object[]{deployment.getVersions().size()})));
        // Same singular/plural choice for the recent-upload count computed above.
        summaryMessages.put(localize(recentUploads == 1 ? new LocalizableMessage("1 upload in past 30 days")
                : new LocalizableMessage("{0} uploads in past 30 days", new Object[]{recentUploads})));

        try {
            HubFeatureSet features = configService._getHubFeatureSet();
            pageData.put("mobileFeatureEnabled", features.isEnabledMobile());
            pageData.put("embedJSFeatureEnabled", features.isEnabledEmbedJS());
            pageData.put("chatServiceFeatureEnabled", features.isEnabledChatService());
            // Compatibility mode availability is read through the generic numeric isEnabled check
            // rather than a named accessor.
            pageData.put("compatibilityModeAvailable", features.isEnabled(64));
        } catch (HubRuntimeException e) {
            throw new ServletException("Error getting loading runtime configuration", e);
        }
        // The context is initialised from the request before "page-data" is added, and the
        // template reads the page data under that key.
        VelocityContext context = getTemplateEngine().initContext(getRequest());
        context.put("page-data", pageData);
        TemplateEngine.setTopMenuFocusDeployments(context);
        
        // The OK status is set before the template writes the body to the response.
        WebUtil.setWebResponseOK(getRequest(), getResponse());
        getTemplateEngine().evaluate(pageTemplate, context, getResponse());
    }
}
