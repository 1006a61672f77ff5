/*
 * Builds the data for the project list page and renders it with a Velocity template. submit gets
 * all projects visible under the request's permission context and the number of uploads in the
 * past thirty days. Both values become localized summary strings, stored with a hasProjects flag
 * in a JSON object under "page-data". Permission failures are audited and passed to the base
 * class, ending submit before rendering; other errors become a ServletException. URI is also the
 * redirect target that DisplayProjectAction uses when a project cannot be found.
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
import com.oracle.determinations.hub.util.DateUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.TemplateEngine;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.velocity.VelocityContext;

/**
 * This class gets the server data needed to populate the project list page.
 *
 */
public class DisplayProjectListAction extends Action {
    public static final String URI = "/projects";
    private static final String pageTemplate = "hub/templates/project_list.vm";

    private final ProjectService service = ServiceLocator.getInstance().getProjectService();
    private Audit audit;

    public DisplayProjectListAction() {
        // Empty success message; only a failure carries a message text.
        audit = new Audit(
                "",
                "Cannot display repository page",
                AuditObjectType.HUB_PAGE,
                AuditOperation.DISPLAY
        );

        setAudit(audit);
    }

    @Override
    public void submit() throws ServletException, IOException {
        VelocityContext context = getTemplateEngine().initContext(getRequest());

        JSONObject pageData = new JSONObject();

        try {
            // A null project name leaves the permission context unscoped, covering every project
            // the user can see.
            PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
            audit.setAuthentication(ctx);
            List<Project> projects = service.getAllProjects(ctx);

            // hasProjects is true only for a non-null, non-empty list.
            pageData.put("hasProjects", (projects != null) && (projects.size() != 0));

            // Exactly one project selects the singular text; 3 projects give "3 projects with
            // tracked changes".
            if (projects.size() == 1) {
                pageData.put("summaryLeft", localize(new LocalizableMessage("1 project with tracked changes")));
            } else {
                pageData.put("summaryLeft", localize(new LocalizableMessage("{0} projects with tracked changes", new Object[]{projects.size()})));
            }

            // The upload count comes from the service, unlike the project page, which counts its
            // own versions against the same cutoff.
            int uploads = service.getUploadsSince(DateUtil.getThirtyDaysAgo(), ctx);

            // Same singular and plural rule, applied to the upload count.
            if (uploads == 1) {
                pageData.put("summaryRight", localize(new LocalizableMessage("1 upload in past 30 days")));
            } else {
                pageData.put("summaryRight", localize(new LocalizableMessage("{0} uploads in past 30 days", new Object[]{uploads})));
            }
        } catch (HubPermissionException hpe) {
            audit.setFail(hpe);
            handlePermissionsException(hpe);
            // Returning skips rendering so the permission handler's response stands.
            return;
        } catch (Exception e) {
            throw new ServletException("Error getting projects", e);
        }

        context.put("page-data", pageData);

        TemplateEngine.setTopMenuFocusProjects(context);

        // Status is set before evaluate writes the body.
        WebUtil.setWebResponseOK(getRequest(), getResponse());

        getTemplateEngine().evaluate(pageTemplate, context, getResponse());
    }
}
