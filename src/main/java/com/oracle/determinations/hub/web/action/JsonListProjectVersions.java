/*
 * Lists every version of one named project as JSON under capitalized keys. Submit builds a
 * permission context from the caller's token and the project name, requires a login, resolves the
 * project by name, then fetches its versions and writes them in the reverse of the order the
 * service returns them. Each entry holds the version number, a medium date-time string in the
 * request's time zone and locale, the creation time in milliseconds, the creator and the
 * description. The audit is marked successful only once the JSON is written; permission errors
 * mark it failed and other exceptions go to the generic handler.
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

public final class JsonListProjectVersions extends JsonAction
{

    private static final Logger log = LogManager.getLogger(JsonListProjectVersions.class);

    private final ProjectService service = ServiceLocator.getInstance().getProjectService();
    /**
     * Set once per instance; it is used in the audit texts, the permission context and the project
     * lookup.
     */
    private final String projectName;
    private final Audit audit;

    public JsonListProjectVersions(String projectName)
    {
        this.projectName = projectName;

        // The audit uses the project-version object type, and both messages quote the project name
        // so log entries can be traced to it.
        audit = new Audit(String.format("Read all project versions of project '%s'", projectName),
                String.format("Cannot read all project versions of project '%s'", projectName), AuditObjectType.PROJECT_VERSION, AuditOperation.READ);
        setAudit(audit);
    }

    @Override
    public void submit() throws ServletException, IOException
    {
        HttpServletRequest request = getRequest();
        HttpServletResponse response = getResponse();
        // The request's time zone and locale are taken before the try block and used only to
        // format creation dates.
        final TimeZone tz = WebUtil.getTimezone(request);
        final Locale locale = WebUtil.getLocale(request);

        try
        {
            final PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(request), projectName);
            // The context carries the project name, so the audit entry records both the caller and
            // the project.
            audit.setAuthentication(ctx);

            // Rejects callers who are not logged in before the project is read.
            assertLoggedIn(ctx);

            // The project is resolved by name first because versions are fetched by its id.
            final Project project = service.getProjectByName(projectName, ctx);

            List<ProjectVersion> versions = service.getAllProjectVersions(project.getId(), ctx);

            // Reverses the list in place, so entries are written in the reverse of the service's
            // order.
            Collections.reverse(versions);

            try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response))
            {
                writer.object();
                // Keys here are capitalized ("Versions", "VersionNumber", and so on), and no
                // workspace key is written, so clients reading this response must use these exact
                // names.
                writer.key("Versions").array();
                for (ProjectVersion version : versions)
                {
                    writer.object();
                    writer.key("VersionNumber").value(version.getVersionNumber());
                    // A medium date-time string for display, localized with the request's time
                    // zone and locale.
                    String friendlyCreationDate = localize(DateUtil.formatMediumDateTime(version.getCreationDate(), tz, locale));
                    writer.key("CreatedDescription").value(friendlyCreationDate);
                    // Epoch milliseconds of the creation date, the numeric value to sort on
                    // instead of the formatted string.
                    writer.key("CreatedOrder").value(version.getCreationDate().getTime());
                    writer.key("UserName").value(version.getCreatorUserName());
                    writer.key("Description").value(version.getDescription());
                    writer.endObject();
                }
                writer.endArray();
                writer.endObject();
            }
            // Set only after the writer closes without error, so lookup or write failures never
            // count as success.
            audit.setSuccess();
        }
        catch (HubPermissionException ex)
        {
            // A permission error marks the audit failed with that exception before the shared
            // permission handler builds the error response.
            audit.setFail(ex);
            log.error("Failed to retrieve project version list", ex);
            handlePermissionsException(ex);
        }
        catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
            handleException(ex);
        }
    }
}
