/*
 * Returns one project's versions and its workspace as JSON for the hub UI, with the project named
 * by the constructor. Submit builds a permission context from the caller's token and that name,
 * requires a logged-in user, looks the project up, then writes each version's number, a friendly
 * creation date localized to the request's time zone and locale, the raw creation time, the
 * creator and the description. Versions are written in the reverse of the order the service
 * returns them. The audit is marked successful only after the JSON is fully written; permission
 * errors mark it failed.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Project;
import com.oracle.determinations.hub.model.ProjectVersion;
import com.oracle.determinations.hub.service.ProjectService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.DateUtil;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class JsonHubUIProjectItem extends JsonAction
{

    private static final Logger log = LogManager.getLogger(JsonHubUIProjectItem.class);

    private final ProjectService service = ServiceLocator.getInstance().getProjectService();
    /**
     * Fixed for this instance; it names the project in both audit messages and scopes the
     * permission context built in submit.
     */
    private final String projectName;
    private final Audit audit;

    public JsonHubUIProjectItem(String projectName)
    {
        this.projectName = projectName;

        // Both audit texts quote the project name, so the audit log shows which project was read
        // or refused.
        audit = new Audit(String.format("Read project '%s'", projectName), String.format("Cannot read project '%s'", projectName), AuditObjectType.PROJECT, AuditOperation.READ);
        setAudit(audit);
    }

    @Override
    public void submit() throws ServletException, IOException
    {
        HttpServletRequest request = getRequest();
        HttpServletResponse response = getResponse();
        // The request's time zone and locale are read before the try block and are used only to
        // format each version's creation date.
        final TimeZone tz = WebUtil.getTimezone(request);
        final Locale locale = WebUtil.getLocale(request);

        try
        {
            final PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(request), projectName);
            // The audit is given the whole permission context, so it records the project name
            // along with the caller.
            audit.setAuthentication(ctx);

            // Runs before any lookup, so an anonymous caller is rejected without the project being
            // read.
            assertLoggedIn(ctx);

            final Project project = service.getProjectByName(projectName, ctx);
            List<ProjectVersion> versions = service.getAllProjectVersions(project.getId(), ctx);

            // Reverses the returned list in place; the JSON order is the opposite of the service's
            // order.
            Collections.reverse(versions);

            try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response))
            {
                writer.object();
                writer.key("versions").array();
                for (ProjectVersion version : versions)
                {
                    writer.object();
                    writer.key("versionNumber").value(version.getVersionNumber());
                    // The friendly date is for display only; clients that need to sort use
                    // "createdOrder".
                    String friendlyCreationDate = localize(DateUtil.formatFriendlyDate(version.getCreationDate(), tz, locale));
                    writer.key("creationDate").value(friendlyCreationDate);
                    // Creation time as epoch milliseconds, giving a numeric key that sorts
                    // correctly whatever the display format.
                    writer.key("createdOrder").value(version.getCreationDate().getTime());
                    writer.key("userName").value(version.getCreatorUserName());
                    writer.key("description").value(version.getDescription());
                    writer.endObject();
                }
                writer.endArray();
                // Written after the versions array, so the object has two keys: "versions" and
                // "workspace".
                writer.key("workspace").value(project.getCollection());
                writer.endObject();
            }
            // Reached only after the writer has closed without error, so a failure during lookup
            // or writing never records success.
            audit.setSuccess();
        }
        catch (HubPermissionException ex)
        {
            // A permission error, including the logged-in check, marks the audit failed before the
            // shared handler builds the error response.
            audit.setFail(ex);
            log.error("Failed to retrieve project", ex);
            handlePermissionsException(ex);
        }
        catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
            handleException(ex);
        }
    }
}
