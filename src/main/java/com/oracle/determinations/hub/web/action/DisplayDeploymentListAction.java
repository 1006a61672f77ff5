/*
 * Renders the deployments list page. submit builds a PermissionContext not tied to any deployment
 * and loads summaries of all deployments the service returns for it. It totals their activations,
 * and notes whether any has chat or embed-JS channels active. The summary text, overview charts,
 * feature flags, the hub-admin flag and the CORS whitelist entries go into one JSON object that
 * the template reads as "page-data". URI is the path other actions redirect to and link back to.
 * Permission exceptions are recorded on the Audit and handed to the base handler; every other
 * exception becomes a ServletException.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.StatisticsChart;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.StatisticsService;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.TemplateEngine;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

public class DisplayDeploymentListAction extends Action {

    /**
     * Other actions redirect here on errors and use it, minus the leading slash, as a relative
     * back link.
     */
    public static final String URI = "/deployments";
    private static final String pageTemplate = "hub/templates/deployment_list.vm";

    private final DeploymentService deploymentService = ServiceLocator.getInstance().getDeploymentService();
    private final ConfigPropertyService configService = ServiceLocator.getInstance().getConfigPropertyService();

    private final StatisticsService statisticsService = ServiceLocator.getInstance().getStatisticsService();
    /**
     * Registered with the base Action in the constructor; submit only adds the caller and, on
     * permission failure, the failure.
     */
    private Audit audit = new Audit(
            "", "Cannot display deployments page", AuditObjectType.HUB_PAGE, AuditOperation.DISPLAY);

    public DisplayDeploymentListAction() {
        setAudit(audit);
    }


    @Override
    public void submit() throws ServletException, IOException {
        HttpServletRequest request = getRequest();
        JSONObject pageData = new JSONObject();
        VelocityContext context = getTemplateEngine().initContext(request);
        
        try {
            // A null deployment name gives a context not tied to any single deployment.
            PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(request), null);
            this.audit.setAuthentication(ctx);
            
            // A value of zero or less is treated below as "no limit", so no maximum is shown.
            int maxActiveDeployments = configService._getMaximumActionDeployments();
            List<Deployment> deployments = this.deploymentService.getAllDeploymentSummaries(ctx);
            int activations = 0;
            boolean anyChatChannels = false;
            boolean anyEmbedJSChannels = false;
            // Activation counts are summed and the two flags are OR-ed, so a single matching
            // deployment sets a flag; embed-JS only counts for activated deployments.
            for (Deployment deployment : deployments) {
                activations += deployment.getActivationCount();
                anyChatChannels |= deployment.isChatServiceActivated();
                anyEmbedJSChannels |= deployment.isActivated() && deployment.getActiveChannels().contains(DeploymentChannel.EMBEDJS);
            }
            pageData.put("summaryLeft", localize(deployments.size() == 1 ? new LocalizableMessage("1 deployment")
                            : new LocalizableMessage("{0} deployments", new Object[]{deployments.size()})));
            LocalizableMessage rightMsg;
            // Picks one of four texts: with 3 activations and a maximum of 5 it is "3 activations.
            // Maximum of 5 allowed."; with 1 activation and no maximum it is "1 activation.".
            if (maxActiveDeployments > 0) {
                if (activations == 1) {
                    rightMsg = new LocalizableMessage("1 activation. Maximum of {0} allowed.",
                            new Object[]{maxActiveDeployments});
                } else {
                    rightMsg = new LocalizableMessage("{0} activations. Maximum of {1} allowed.",
                            new Object[]{activations, maxActiveDeployments});
                }
            } else {
                if (activations == 1) {
                    rightMsg = new LocalizableMessage("1 activation.");
                } else {
                    rightMsg = new LocalizableMessage("{0} activations.", new Object[]{activations});
                }
            }
            pageData.put("summaryRight", localize(rightMsg));
    
            // Site-wide overview charts, not charts for a specific deployment.
            JSONArray charts = JSONUtil.addNewArray(pageData, "charts");
            for (StatisticsChart chart : this.statisticsService.findDeploymentOverviewStatisticsCharts(ctx)) {
                charts.put(chart.toJsonObject());
            }

            // The summaryMessages array repeats the deployment and activation counts as separate
            // entries; the limit entry is added only when a maximum is configured.
            JSONArray summaryMessages = JSONUtil.addNewArray(pageData, "summaryMessages");
            summaryMessages.put(localize(deployments.size() == 1 ? new LocalizableMessage("1 deployment")
                    : new LocalizableMessage("{0} deployments", new Object[]{deployments.size()})));
    
            if (activations == 1) {
                summaryMessages.put(localize(new LocalizableMessage("1 activation")));
            } else {
                summaryMessages.put(localize(new LocalizableMessage("{0} activations", new Object[]{activations})));
            }

            if (maxActiveDeployments > 0) {
                summaryMessages.put(localize(new LocalizableMessage("Maximum of {0} allowed", new Object[]{maxActiveDeployments})));
            }

            try {
                HubFeatureSet features = this.configService._getHubFeatureSet();
                pageData.put("mobileFeatureEnabled", features.isEnabledMobile());
                pageData.put("embedJSFeatureEnabled", features.isEnabledEmbedJS());
                pageData.put("chatServiceFeatureEnabled", features.isEnabledChatService());
                // The two channel flags are written here alongside the feature flags, though they
                // come from the deployment loop above.
                pageData.put("anyChatChannels", anyChatChannels);
                pageData.put("anyEmbedJSChannels", anyEmbedJSChannels);
            } catch (HubRuntimeException e) {
                throw new ServletException("Error getting loading runtime configuration", e);
            }
            
            // Hub-wide admin flag, unlike the per-deployment check on the detail page.
            pageData.put("userIsHubAdmin", ctx.getUserRoles().isAdmin());
            
            // The whitelist is read with the internal system context, not the caller's, and is a
            // semicolon-separated string.
            String whitelist = configService.getCORSWhitelistProperties(PermissionContext.getInternalSystemPermissionContext())
                    .get(ConfigPropertyService.INTERVIEW_CORS_WHITELIST);
            // One trailing semicolon is dropped before splitting, so "x;y;" yields ["x", "y"].
            if (whitelist != null && whitelist.endsWith(";")) {
                whitelist = whitelist.substring(0, whitelist.length() - 1);
            }
            // A null or empty whitelist produces an empty array instead of splitting.
            String[] servers = (whitelist != null && whitelist.length() > 0)?
                    whitelist.split(";") : new String[0];
            // The empty array is put first so that append adds each server to that same key.
            pageData.put("corsWhitelist", new JSONArray());
            for (String s : servers) {
                pageData.append("corsWhitelist", s);
            }

            context.put("page-data", pageData);
            // "repoEnabled" goes directly on the Velocity context, not into page data, and reads
            // the feature set a second time.
            context.put("repoEnabled", configService._getHubFeatureSet().isEnabledRepository());
            TemplateEngine.setTopMenuFocusDeployments(context);
            HttpServletResponse response = getResponse();
            // The OK status is set before the template writes the body.
            WebUtil.setWebResponseOK(request, response);
            getTemplateEngine().evaluate(pageTemplate, context, response);
        } catch (HubPermissionException e) {
            // Only permission failures are recorded on the audit; other exceptions are wrapped
            // below without touching it.
            this.audit.setFail(e);
            handlePermissionsException(e);
        } catch (Exception e) {
            throw new ServletException("Error getting deployments", e);
        }
    }

}
