/*
 * Builds the welcome-page dashboard as one JSON object: news text with an optional help link, an
 * installer link, and an "items" array of summary cards. Which cards appear depends on the
 * caller's roles and on the hub feature set: deployments for project authors or deployment admins,
 * projects for authors when repository or modules are enabled, and permissions and connections for
 * admins. Each card carries a kind, a localized caption, a URL, a count with a singular or plural
 * label, and an optional summary or warning. The whole object is written only after every card is
 * built; any exception instead goes to the permission or generic error handlers.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.User;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.ModuleService;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.ProjectService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.StatisticsService;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.hub.util.DateUtil;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is used on the welcome page to load up all the data for the index page.
 */
public final class JsonHubUINews extends JsonAction
{

    /**
     * Records load failures; both catch blocks log the exception before handing it on.
     */
    private static final Logger log = LogManager.getLogger(JsonHubUINews.class);

    /**
     * The services are fetched once per action instance, when it is constructed, and reused by
     * every section of submit.
     */
    private final ConfigPropertyService configService = ServiceLocator.getInstance().getConfigPropertyService();
    private final DeploymentService deploymentService = ServiceLocator.getInstance().getDeploymentService();
    private final ProjectService projectService = ServiceLocator.getInstance().getProjectService();
    private final ModuleService moduleService = ServiceLocator.getInstance().getModuleService();
    private final UserService userService = ServiceLocator.getInstance().getUserService();
    private final DataServiceService serviceService = ServiceLocator.getInstance().getDataServiceService();
    /**
     * The same Audit registered with setAudit; submit attaches the caller's token to it and marks
     * it failed on a permission error.
     */
    private final Audit audit;

    public JsonHubUINews()
    {
        // The success text is empty and only the failure text describes the page, because this
        // audit records a hub page read rather than a named object.
        audit = new Audit("", "Cannot display news page", AuditObjectType.HUB_PAGE, AuditOperation.READ);
        setAudit(audit);
    }

    @Override
    public void submit() throws ServletException, IOException
    {
        HttpServletRequest request = getRequest();
        HttpServletResponse response = getResponse();
        try
        {
            final AuthenticationToken auth = WebUtil.getAuthenticationToken(request);
            audit.setAuthentication(auth);
            // No project name is given, so each service call below is checked against the caller's
            // hub-wide rights only.
            PermissionContext ctx = new PermissionContext(auth, null);

            // Read once; the repository and modules flags decide whether the projects card is
            // built and which counts go into it.
            HubFeatureSet featureSet = configService._getHubFeatureSet();
            PermissionService permissionService = ServiceLocator.getInstance().getPermissionService();
            StatisticsService statisticsService = ServiceLocator.getInstance().getStatisticsService();

            JSONObject dashboardDetails = new JSONObject();

            // The buffer is passed to getNews and then used as the second argument when formatting
            // the help URL, so whatever getNews leaves in it becomes part of that link.
            StringBuffer successfulLocale = new StringBuffer(5);
            String news = ServiceLocator.getInstance().getExternalContentService().getNews(getRequest(), true, successfulLocale);
            // With no news, neither "news" nor "docoAddress" is written; the installer link and
            // the cards are still added.
            if (news != null)
            {
                dashboardDetails.put("news", news);
                try
                {
                    final String docoAddress = ServiceLocator.getInstance().getConfigPropertyService()._getOPAHelpURL();
                    // The configured help URL is a MessageFormat pattern: {0} gets the fixed
                    // string and {1} the buffer's contents. If reading it throws
                    // HubRuntimeException, the catch below drops only "docoAddress" and the news
                    // stays.
                    dashboardDetails.put("docoAddress", MessageFormat.format(docoAddress, "cloud19d", successfulLocale));
                }
                catch (HubRuntimeException hre)
                {
                }
            }
            dashboardDetails.put("opminstall", WebUtil.getWebAppURL(request, "/../auth/install/Oracle_Policy_Modeling_19D.exe"));

            JSONArray dashItems = new JSONArray();
            // The array is attached before it is filled, so cards added below appear in the output
            // in the order they are appended: deployments, projects, permissions, connections.
            dashboardDetails.put("items", dashItems);

            if (auth.isProjectAuthor() || auth.isDeploymentAdmin())
            {
                final int maxActiveDeployments = configService._getMaximumActionDeployments();
                final List<Deployment> deployments = deploymentService.getAllDeploymentSummaries(ctx);
                int visibleDeployments = 0;
                // The count covers only deployments the caller may view in detail, so it can be
                // lower than the number of summaries returned. For example, 5 summaries with 3
                // passing the check give a count of 3.
                for (Deployment deployment : deployments)
                {
                    if (permissionService.hasPermissionForTarget(ctx, SecuredOperation.VIEW_DEPLOYMENT_DETAIL, deployment))
                    {
                        visibleDeployments++;
                    }
                }
                JSONObject deploymentsDash = new JSONObject();
                dashItems.put(deploymentsDash);
                deploymentsDash.put("kind", "deployments");
                deploymentsDash.put("caption", localize(new LocalizableMessage("Deployments")));
                deploymentsDash.put("url", WebUtil.getWebAppURL(request, "/deployments"));
                deploymentsDash.put("count", visibleDeployments);
                // The label follows the count: exactly 1 gives "Deployment", and 0 or 2 and more
                // give "Deployments".
                deploymentsDash.put("text", localize(visibleDeployments == 1 ? new LocalizableMessage("Deployment") : new LocalizableMessage("Deployments")));
                Collection<Integer> deploymentIds = statisticsService.getAllDeploymentsUsingObsolete();
                // A null result is treated as zero, and no "warning" key is written unless at
                // least one deployment uses obsolete APIs.
                final int obsoleteCount = (deploymentIds != null) ? deploymentIds.size() : 0;
                if (obsoleteCount > 0)
                {
                    deploymentsDash.put("warning", localize(obsoleteCount == 1 ? new LocalizableMessage("1 deployment using obsolete APIs.") : new LocalizableMessage("{0} deployments using obsolete APIs.", obsoleteCount)));
                }
                final int activations = ServiceLocator.getInstance()._getDeploymentDAO().getNumberOfActivations();
                LocalizableMessage activationMessage;
                // A positive maximum adds the limit to the summary; zero or a negative value
                // leaves it out. For example, 3 activations with a maximum of 5 give "3
                // activations. Maximum of 5 allowed."; with a maximum of 0 they give "3
                // activations."
                if (maxActiveDeployments > 0)
                {
                    if (activations == 1)
                    {
                        activationMessage = new LocalizableMessage("1 activation. Maximum of {0} allowed.", maxActiveDeployments);
                    }
                    else
                    {
                        activationMessage = new LocalizableMessage("{0} activations. Maximum of {1} allowed.", activations, maxActiveDeployments);
                    }
                }
                else
                {
                    if (activations == 1)
                    {
                        activationMessage = new LocalizableMessage("1 activation.");
                    }
                    else
                    {
                        activationMessage = new LocalizableMessage("{0} activations.", activations);
                    }
                }
                deploymentsDash.put("summary", localize(activationMessage));
            }
            // Only project authors get this card, and only if the repository or modules are
            // enabled; with both disabled no projects card is written.
            if (auth.isProjectAuthor() && (featureSet.isEnabledRepository() || featureSet.isEnabledModules()))
            {
                // Stays empty when only modules are enabled, so the card then has an empty
                // "summary".
                String summaryMessage = "";
                int projAndModuleCount = 0;
                if (featureSet.isEnabledRepository())
                {
                    projAndModuleCount = projectService.getAllProjects(ctx).size();
                    final int uploads = projectService.getUploadsSince(DateUtil.getThirtyDaysAgo(), ctx);
                    if (uploads == 1)
                    {
                        summaryMessage = localize(new LocalizableMessage("1 upload in past 30 days"));
                    }
                    else
                    {
                        summaryMessage = localize(new LocalizableMessage("{0} uploads in past 30 days", uploads));
                    }
                }
                if (featureSet.isEnabledModules())
                {
                    // Modules are added to the same total, so 4 projects and 2 modules give a
                    // count of 6 under the label "Projects".
                    projAndModuleCount += moduleService.getModuleSummaries(ctx).size();
                }
                JSONObject repositoryDash = new JSONObject();
                dashItems.put(repositoryDash);
                repositoryDash.put("kind", "projects");
                repositoryDash.put("caption", localize(new LocalizableMessage("Projects")));
                repositoryDash.put("url", WebUtil.getWebAppURL(request, "/projects"));
                repositoryDash.put("count", projAndModuleCount);
                repositoryDash.put("text", localize(projAndModuleCount == 1 ? new LocalizableMessage("Project") : new LocalizableMessage("Projects")));
                repositoryDash.put("summary", summaryMessage);
            }
            // Users and logins card for admins; the connections card below has the same check but
            // is built as a separate item.
            if (auth.isAdmin())
            {
                final int logins = userService.getLoginsSince(DateUtil.getThirtyDaysAgo(), ctx);
                // The count uses every user this call returns, while the summary counts logins in
                // the last 30 days, so the two numbers can differ.
                final List<User> users = userService.getUserAll(true, ctx);
                JSONObject repositoryDash = new JSONObject();
                dashItems.put(repositoryDash);
                repositoryDash.put("kind", "permissions");
                repositoryDash.put("caption", localize(new LocalizableMessage("Permissions")));
                repositoryDash.put("url", WebUtil.getWebAppURL(request, "/users"));
                repositoryDash.put("count", users.size());
                repositoryDash.put("text", localize(users.size() == 1 ? new LocalizableMessage("User") : new LocalizableMessage("Users")));
                String summaryMessage;
                if (logins == 1)
                {
                    summaryMessage = localize(new LocalizableMessage("1 user has logged in within the past 30 days"));
                }
                else
                {
                    summaryMessage = localize(new LocalizableMessage("{0} users have logged in within the past 30 days", logins));
                }
                repositoryDash.put("summary", summaryMessage);
            }
            if (auth.isAdmin())
            {
                final List<DataService> services = serviceService.getAll(ctx, null);
                JSONObject repositoryDash = new JSONObject();
                dashItems.put(repositoryDash);
                repositoryDash.put("kind", "connections");
                repositoryDash.put("caption", localize(new LocalizableMessage("Connections")));
                repositoryDash.put("url", WebUtil.getWebAppURL(request, "/connections"));
                repositoryDash.put("count", services.size());
                repositoryDash.put("text", localize(services.size() == 1 ? new LocalizableMessage("Connection") : new LocalizableMessage("Connections")));
                int obsolete = 0;
                for (DataService ds : services)
                {
                    // Only web-service and metadata-only connections have their version checked;
                    // other kinds never add to the obsolete count.
                    if (ds.isWebServiceType() || ds.isMetadataOnlyType())
                    {
                        if (ds.getVersion().isObsolete())
                        {
                            obsolete += 1;
                        }
                    }
                }
                // Zero obsolete connections write no "warning"; one gives the singular text and
                // two or more the counted plural.
                if (obsolete == 1)
                {
                    repositoryDash.put("warning", localize(new LocalizableMessage("1 connection is using an obsolete version")));
                }
                else if (obsolete > 1)
                {
                    repositoryDash.put("warning", localize(new LocalizableMessage("{0} connections are using an obsolete version", obsolete)));
                }
            }
            // Reached only if every section above succeeded; an exception in any section means no
            // dashboard is written and control goes to one of the catch blocks.
            JSONUtil.writeJSONSuccess(response, dashboardDetails);
        }
        catch (HubPermissionException ex)
        {
            // Only the permission path marks the audit as failed; other exceptions are logged and
            // handled without touching the audit.
            audit.setFail(ex);
            log.error("Failed to load news", ex);
            handlePermissionsException(ex);
        }
        catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
            handleException(ex);
        }
    }

}
