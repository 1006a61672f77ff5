/*
 * Builds the data for the page of one project, named at construction, and renders it with a
 * Velocity template. submit loads the project and all its versions under a permission context
 * scoped to that project name, and counts the versions created in the last thirty days. It also
 * asks the user service which collections are offered for a new object under EDIT_PROJECT. These
 * results, plus localized summary strings, are gathered in a JSON object placed in the context as
 * "page-data". Permission failures and a missing project are audited as failures and end submit
 * before rendering; other errors become a ServletException.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.ProjectNotFoundException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Project;
import com.oracle.determinations.hub.model.ProjectVersion;
import com.oracle.determinations.hub.service.ProjectService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.hub.util.DateUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.TemplateEngine;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.text.StringUtils;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * This class gets the server data needed to populate the project page.
 *
 */
public class DisplayProjectAction extends Action {
    private static final Logger log = LogManager.getLogger(DisplayProjectAction.class);

    private static final String pageTemplate = "hub/templates/project.vm";

    /**
     * Both services are resolved once when the action is constructed, not on each submit.
     */
    private final ProjectService projectService = ServiceLocator.getInstance().getProjectService();
    private final UserService userService = ServiceLocator.getInstance().getUserService();

    private final String projectName;
    private Audit audit;

    public DisplayProjectAction(String projectName) throws ServletException {
        this.projectName = projectName;
        // Both audit messages embed the project name given to the constructor.
        audit = new Audit(
                String.format("Read project '%s'", projectName),
                String.format("Cannot read project '%s'", projectName),
                AuditObjectType.PROJECT,
                AuditOperation.READ
        );

        setAudit(audit);
    }

    public void submit() throws ServletException, IOException {
        log.debug("submit called");
        HttpServletRequest request = getRequest();
        // The context is created before the try so it can receive the page data once everything
        // has been built without error.
        VelocityContext context = getTemplateEngine().initContext(request);

        JSONObject pageData = new JSONObject();

        try {
            // Scoping the permission context to the project name makes the permission checks apply
            // to this project.
            PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(request), projectName);
            audit.setAuthentication(ctx);

            Project project = projectService.getProjectByName(projectName, ctx);

            if (project != null) {
                // The object id is recorded as soon as the project is known, so a later failure in
                // this block is audited against it.
                audit.setObjectID(project.getId());
            }

            // All versions are fetched once and used for both the total count and the thirty-day
            // count.
            List<ProjectVersion> versions = projectService.getAllProjectVersions(project.getId(), ctx);

            Set<String> newCollections = userService.getCollectionsForNewObject(SecuredOperation.EDIT_PROJECT, ctx);

            Date thirtyDaysAgo = DateUtil.getThirtyDaysAgo();

            int recentUploads = 0;

            for (ProjectVersion version : versions) {
                // Date.after is strict, so a version created exactly at the cutoff instant is not
                // counted as recent.
                if (version.getCreationDate().after(thirtyDaysAgo)) {
                    recentUploads++;
                }
            }

            pageData.put("projectName", project.getName());
            // Collection names are joined with ", ", so ["A", "B"] shows as "A, B".
            pageData.put("collectionName", StringUtils.join(project.getCollectionNames(), ", "));
            pageData.put("newCollections", newCollections);

            // Exactly one version selects the singular text; any other count, including 0, uses
            // the plural form, for example "0 uploads since project created".
            if (versions.size() == 1) {
                pageData.put("summaryLeft", localize(new LocalizableMessage("1 upload since project created")));
            } else {
                pageData.put("summaryLeft", localize(new LocalizableMessage("{0} uploads since project created", new Object[]{versions.size()})));
            }

            // Same singular and plural rule as above, applied to the thirty-day count.
            if (recentUploads == 1) {
                pageData.put("summaryRight", localize(new LocalizableMessage("1 upload in past 30 days")));
            } else {
                pageData.put("summaryRight", localize(new LocalizableMessage("{0} uploads in past 30 days", new Object[]{recentUploads})));
            }

            // Success is recorded only after all page data is built. Exceptions other than a
            // permission failure or a missing project skip both setSuccess and setFail.
            audit.setSuccess();
        } catch (HubPermissionException hpe) {
            audit.setFail(hpe);
            handlePermissionsException(hpe);
            // Returning leaves the response to the permission handler and skips rendering.
            return;
        } catch (ProjectNotFoundException pnfe) {
            // A missing project sends the user back to the project list with a message instead of
            // an error page.
            audit.setFail(pnfe);
            WebMessage message = new WebMessage(new LocalizableMessage("Cannot find project '{0}'", new Object[]{projectName}), WebMessage.ERROR);
            // Redirects to the project list page path defined by DisplayProjectListAction.
            handleErrorRedirect(message, DisplayProjectListAction.URI);
            return;
        } catch (Exception e) {
            throw new ServletException("Error displaying project", e);
        }

        // Page data reaches the context only on the success path, because each catch either
        // returns or throws.
        context.put("page-data", pageData);

        TemplateEngine.setTopMenuFocusProjects(context);

        // Status is set before evaluate writes the body.
        WebUtil.setWebResponseOK(getRequest(), getResponse());

        getTemplateEngine().evaluate(pageTemplate, context, getResponse());
    }
}
