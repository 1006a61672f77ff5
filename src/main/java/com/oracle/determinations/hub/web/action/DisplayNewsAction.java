/*
 * Renders the news page, showing externally fetched news plus a dashboard of summary cards chosen
 * by the caller's roles. submit checks that the request path begins with the news URI, then loads
 * the news and, when news is present, a help link. It builds a JSON object holding an installer
 * link and an items array of deployment, repository, permissions and connections cards, each added
 * only when the caller's roles allow it. The JSON is serialized into the Velocity context as a
 * string. Permission failures are audited and handled, other errors become a ServletException, and
 * the page is then rendered with no top menu focus.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Project;
import com.oracle.determinations.hub.model.User;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.ProjectService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.StatisticsService;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.hub.util.DateUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.TemplateEngine;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;

/**
 * The /news page - renders the fetched news and the dashboard
 */
public class DisplayNewsAction extends Action {

    public static final String URI = "/news";


    private static final String pageTemplate = "hub/templates/news.vm";

    /**
     * Services are looked up once per action instance at construction and shared by every submit
     * on it.
     */
    private final ConfigPropertyService configService = ServiceLocator.getInstance().getConfigPropertyService();
    private final DeploymentService deploymentService = ServiceLocator.getInstance().getDeploymentService();
    private final ProjectService projectService = ServiceLocator.getInstance().getProjectService();
    private final UserService userService = ServiceLocator.getInstance().getUserService();
    private final DataServiceService serviceService = ServiceLocator.getInstance().getDataServiceService();
    private final StatisticsService statisticsService = ServiceLocator.getInstance().getStatisticsService();


    /**
     * Audit record registered with the base class; submit sets the caller's token on it and, on a
     * permission failure, the cause.
     */
    private Audit audit = new Audit("", "Cannot display news page", AuditObjectType.HUB_PAGE, AuditOperation.DISPLAY);

    public DisplayNewsAction() {
        setAudit(audit);
    }

    @Override
    public void submit() throws ServletException, IOException {

        HttpServletRequest request = getRequest();
        // Created before the try block so it is still available for rendering after a permission
        // exception has been handled.
        VelocityContext context = getTemplateEngine().initContext(getRequest());

        try {
            AuthenticationToken auth = WebUtil.getAuthenticationToken(request);
            audit.setAuthentication(auth);
            PermissionContext ctx = new PermissionContext(auth, null);

            HubFeatureSet featureSet = configService._getHubFeatureSet();
            
            // The decoded path must begin with /news, so /news and /news/x pass. The
            // ServletException thrown otherwise is caught by the generic handler below and
            // rewrapped as a dashboard error.
            String uri = WebUtil.getDecodedUTF8URL(getRequest(), false);
            if (!uri.startsWith(URI)) {
                throw new ServletException("invalid projects list uri: " + uri);
            }
            // Passed to getNews and afterwards used as the second argument when formatting the
            // help URL.
            StringBuffer successfulLocale = new StringBuffer(5);
            String news = ServiceLocator.getInstance().getExternalContentService().getNews(getRequest(), true, successfulLocale);
            if (news != null) {
                context.put("news", news);
                // The help link is added only when news was returned; if the help URL cannot be
                // read, the HubRuntimeException is swallowed and the link is left out.
                try {
                    String docoAddress = ServiceLocator.getInstance().getConfigPropertyService()._getOPAHelpURL();
                    // MessageFormat fills placeholder {0} with the fixed release string and {1}
                    // with the locale buffer's text.
                    context.put("docoAddress", MessageFormat.format(docoAddress, "cloud19a", successfulLocale));
                } catch (HubRuntimeException e) {
                    // Do not display link.
                }
            }

            JSONObject dashboardDetails = new JSONObject();

            dashboardDetails.put("opminstall",WebUtil.getWebAppURL(request,"/../auth/install/Oracle_Policy_Modeling_19A.exe"));

            JSONArray dashItems = new JSONArray();
            dashboardDetails.put("items",dashItems);

            // Project authors and deployment admins get a deployments card whose count is the
            // number of deployments and whose summary totals their activations. For example, three
            // deployments with 2, 0 and 1 activations and a maximum of 5 give count 3 and the
            // summary 3 activations. Maximum of 5 allowed.
            if (auth.isProjectAuthor() || auth.isDeploymentAdmin()) {
                int maxActiveDeployments = configService._getMaximumActionDeployments();
                List<Deployment> deployments = deploymentService.getAllDeploymentSummaries(ctx);
                int activations = 0;
                for (Deployment deployment : deployments) {
                    activations += deployment.getActivationCount();
                }
                JSONObject deploymentsDash = new JSONObject();
                dashItems.put(deploymentsDash);
                deploymentsDash.put("kind","deployments");
                deploymentsDash.put("caption",localize(new LocalizableMessage("Deployments")));
                deploymentsDash.put("url",WebUtil.getWebAppURL(request,"/deployments"));
                deploymentsDash.put("count",deployments.size());
                // The caption is always plural while the text follows the count: one deployment
                // reads Deployment, any other count Deployments.
                deploymentsDash.put("text",localize(deployments.size()==1?new LocalizableMessage("Deployment"):new LocalizableMessage("Deployments")));
                LocalizableMessage activationMessage;
                // A maximum of zero or less drops the maximum clause from the summary, and exactly
                // one activation uses the singular wording.
                if (maxActiveDeployments > 0) {

                    if (activations == 1) {
                        activationMessage = new LocalizableMessage("1 activation. Maximum of {0} allowed.", new Object[] { Integer.valueOf(maxActiveDeployments)});
                    } else {
                        activationMessage = new LocalizableMessage("{0} activations. Maximum of {1} allowed.", new Object[] { Integer.valueOf(activations), Integer.valueOf(maxActiveDeployments) });
                    }
                } else {
                    if (activations == 1) {
                        activationMessage = new LocalizableMessage("1 activation.");
                    } else {
                        activationMessage = new LocalizableMessage("{0} activations.", new Object[] { Integer.valueOf(activations) });
                    }
                }
                deploymentsDash.put("summary",localize(activationMessage));
            }
            // The repository card needs both the project author role and the repository feature.
            // Its summary counts uploads since thirty days ago and uses the singular wording only
            // for exactly one.
            if (auth.isProjectAuthor() && featureSet.isEnabledRepository()) {
                List<Project> projects = projectService.getAllProjects(ctx);
                int uploads = projectService.getUploadsSince(DateUtil.getThirtyDaysAgo(),ctx);
                JSONObject repositoryDash = new JSONObject();
                dashItems.put(repositoryDash);
                repositoryDash.put("kind","repository");
                repositoryDash.put("caption",localize(new LocalizableMessage("Repository")));
                repositoryDash.put("url",WebUtil.getWebAppURL(request,"/projects"));
                repositoryDash.put("count",projects.size());
                repositoryDash.put("text",localize(projects.size()==1?new LocalizableMessage("Project"):new LocalizableMessage("Projects")));
                String summaryMessage;
                if (uploads == 1) {
                	summaryMessage = localize(new LocalizableMessage("1 upload in past 30 days"));
                } else {
                	summaryMessage = localize(new LocalizableMessage("{0} uploads in past 30 days", new Object[] { Integer.valueOf(uploads) }));
                }
                repositoryDash.put("summary",summaryMessage);
            }

            // Administrators get a permissions card counting users and summarising logins in the
            // past thirty days.
            if (auth.isAdmin()) {
                int logins = userService.getLoginsSince(DateUtil.getThirtyDaysAgo(), ctx);
                List<User> users = userService.getUserAll(true, ctx);
                JSONObject repositoryDash = new JSONObject();
                dashItems.put(repositoryDash);
                repositoryDash.put("kind","permissions");
                repositoryDash.put("caption",localize(new LocalizableMessage("Permissions")));
                repositoryDash.put("url",WebUtil.getWebAppURL(request,"/users"));
                repositoryDash.put("count",users.size());
                repositoryDash.put("text",localize(users.size()==1?new LocalizableMessage("User"):new LocalizableMessage("Users")));
                String summaryMessage;
                if (logins  == 1) {
                    summaryMessage = localize(new LocalizableMessage("1 user has logged in within the past 30 days"));
                } else {
                    summaryMessage = localize(new LocalizableMessage("{0} users have logged in within the past 30 days", new Object[] { Integer.valueOf(logins) }));
                }
                repositoryDash.put("summary",summaryMessage);
            }
            // A second administrator-only card for connections, added after the permissions card
            // so the two keep this order in items; it carries no summary.
            if (auth.isAdmin()) {
                List<DataService> services = serviceService.getAll(ctx, null);
                JSONObject repositoryDash = new JSONObject();
                dashItems.put(repositoryDash);
                repositoryDash.put("kind","connections");
                repositoryDash.put("caption",localize(new LocalizableMessage("Connections")));
                repositoryDash.put("url",WebUtil.getWebAppURL(request,"/data_service/list"));
                repositoryDash.put("count",services.size());
                repositoryDash.put("text",localize(services.size()==1?new LocalizableMessage("Connection"):new LocalizableMessage("Connections")));
            }            

            // The whole dashboard goes to the template as one JSON string under dash-details.
            context.put("dash-details", dashboardDetails.toString());

        } catch(HubPermissionException e) {
            audit.setFail(e);
            handlePermissionsException(e);
        } catch (HubServiceException e) {
            throw new ServletException("Error getting loading news page", e);
        } catch (Exception e) {
            throw new ServletException("Error getting dashboard", e);
        }

        // Reached on success and also after a permission exception has been handled, so the
        // template is evaluated in both cases.
        TemplateEngine.setTopMenuFocusNone(context);
        WebUtil.setWebResponseOK(getResponse());
        getTemplateEngine().evaluate(pageTemplate, context,getResponse());
    }
}
