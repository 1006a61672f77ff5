/*
 * Returns, as JSON, every version of one named project in reverse of the order the service
 * supplies. The constructor stores the name and builds an audit whose messages include it. submit
 * creates a permission context scoped to that name and requires a logged-in user. It then looks up
 * the project, fetches its versions, reverses them, and writes each version's number, localized
 * creation date, raw timestamp, creator and description into a "Versions" array. Permission
 * exceptions fail the audit and go to handlePermissionsException; other exceptions are logged and
 * passed to handleException.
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

/**
 * Action to retrieve a list of all versions of a project.
 */
public final class JsonListProjectVersions extends JsonAction {

  /** Logger. */
  @SuppressWarnings("unused")
  private static final Logger log = LogManager.getLogger(JsonListProjectVersions.class);

  /** The service to use. */
  private final ProjectService service;

  /** The project name. */
  private final String projectName;

  /** The audit to use. */
  private final Audit audit;


  /**
   * Constructs the list project versions action.
   *
   * @param projectName The name of the project.
   */
  public JsonListProjectVersions(String projectName) {
    service = ServiceLocator.getInstance().getProjectService();
    this.projectName = projectName;
    // The project name is embedded in both the success and failure texts, for example "Read all
    // project versions of project 'Benefits'".
    audit = new Audit(String.format("Read all project versions of project '%s'", projectName), String.format("Cannot read all project versions of project '%s'", projectName), AuditObjectType.PROJECT_VERSION, AuditOperation.READ);
    setAudit(audit);
    }

  /** {@inheritDoc} */
  @Override
  public void submit() throws ServletException, IOException {

    HttpServletRequest request = getRequest();
    HttpServletResponse response = getResponse();

    // The time zone and locale come from the request and are used only to render each creation
    // date as friendly text.
    TimeZone tz = WebUtil.getTimezone(request);
    Locale locale = WebUtil.getLocale(request);

    try {
      // Unlike the all-project listings, which pass null, this context is scoped to the requested
      // project name.
      PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(request), projectName);
      audit.setAuthentication(ctx);
      // This is called before any service access, so if it throws, nothing is read or written, and
      // the exception reaches the handlers below.
      assertLoggedIn(ctx);

      // Retrieve the project.
      Project project = service.getProjectByName(projectName, ctx);

      // Retrieve all project versions.
      List<ProjectVersion> versions = service.getAllProjectVersions(project.getId(), ctx);

      // The list returned by the service is reversed in place, so the JSON order is the opposite
      // of the service's order.
      Collections.reverse(versions);

      try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
        writer.object();
        writer.key("Versions").array();
        for (ProjectVersion version : versions) {
          writer.object();
          writer.key("VersionNumber").value(version.getVersionNumber());
          // The friendly text is for display only; CreatedOrder below carries the same instant as
          // epoch milliseconds so clients can sort numerically.
          String friendlyCreationDate = localize(DateUtil.formatFriendlyDate(version.getCreationDate(),
                                                                             tz,
                                                                             locale));
          writer.key("CreatedDescription").value(friendlyCreationDate);
          writer.key("CreatedOrder").value(version.getCreationDate().getTime());
          writer.key("UserName").value(version.getCreatorUserName());
          writer.key("Description").value(version.getDescription());
          writer.endObject();
          }

        writer.endArray();
        writer.endObject();
        }

      // This is reached only after the whole array was written without an exception.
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
