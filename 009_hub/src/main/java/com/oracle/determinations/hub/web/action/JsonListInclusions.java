/*
 * Builds a JSON listing of the inclusions used by the latest version of each project the caller
 * may view. The constructor takes the project and permission services and registers a read audit.
 * submit builds a permission context from the request's token, calls the static getInclusions,
 * writes each member as an object inside an "Inclusions" array, and then marks the audit
 * successful. getInclusions reads every project under the internal system context and indexes them
 * by name. It skips projects the caller lacks VIEW_PROJECT on and extracts inclusion name and
 * version pairs from each remaining latest-version snapshot.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Project;
import com.oracle.determinations.hub.model.ProjectInclusions;
import com.oracle.determinations.hub.model.ProjectVersion;
import com.oracle.determinations.hub.model.ProjectVersionInclusionMember;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.ProjectService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.OPAProjectUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * List inclusions.
 */
public class JsonListInclusions extends JsonAction {

  /** Logger. */
  private static final Logger log = LogManager.getLogger(JsonListInclusions.class);

  /** The project service. */
  private final ProjectService projectService;

  /** The permission service to use. */
  private final PermissionService permissionService;

  /** The audit to use. */
  private final Audit audit;


  /**
   * Constructor.
   */
  public JsonListInclusions() {
    projectService = ServiceLocator.getInstance().getProjectService();
    permissionService = ServiceLocator.getInstance().getPermissionService();
    audit = new Audit("Read all inclusions", "Cannot read all inclusions", AuditObjectType.INCLUSION, AuditOperation.READ);
    // The base action receives this same Audit reference, and submit later mutates it through the
    // field.
    setAudit(audit);
    }

  /** {@inheritDoc} */
  @Override
  public void submit() throws ServletException, IOException {
    HttpServletRequest request = getRequest();
    HttpServletResponse response = getResponse();

    AuthenticationToken auth = WebUtil.getAuthenticationToken(request);



    // No project name is given, because the listing spans all projects rather than one.
    PermissionContext ctx = new PermissionContext(auth, null);
    // The context is attached before the try, so a failure recorded by setFail is tied to this
    // caller.
    audit.setAuthentication(ctx);
    try {
      // The whole list is built before the writer opens, so an exception here happens before any
      // success response is started.
      List<ProjectVersionInclusionMember> inclusions = getInclusions(ctx, projectService, permissionService);
      try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
        writer.object();
        writer.key("Inclusions").array();
        for (ProjectVersionInclusionMember inclusion : inclusions) {
          writer.object();
          writer.key("ProjectName").value(inclusion.getProjectName());
          writer.key("ProjectVersion").value(inclusion.getProjectVersion());
          writer.key("InclusionName").value(inclusion.getInclusionName());
          writer.key("InclusionVersion").value(inclusion.getInclusionVersion());
          // -1 is the value getInclusions leaves when the included project is not in the hub or
          // has no version. It is written as an empty string; for example, 5 is written as 5 and
          // -1 as "".
          writer.key("InclusionLatestVersion").value(inclusion.getInclusionLatestVersion() == -1 ? "" : inclusion.getInclusionLatestVersion());
          // The flag is sent as the text "Yes" or "No", not as a JSON boolean.
          writer.key("UpToDate").value(inclusion.isInclusionUpToDate() ? "Yes" : "No");
          // A missing warning is written as "" so every object carries the same keys.
          writer.key("Warning").value(inclusion.getWarning() == null ? "" : inclusion.getWarning());
          writer.endObject();
          }

        writer.endArray();
        writer.endObject();
        }
      // This is reached only when the writer has closed without throwing.
      audit.setSuccess();
      }
    catch (HubPermissionException ex) {
      audit.setFail(ex);
      log.error("Failed to retrieve inclusions", ex);
      handlePermissionsException(ex);
      }
    catch (Exception ex) {
      log.error(ex.getMessage(), ex);
      handleException(ex);
      }
    }

  /**
   * Get inclusions, checking permissions.
   *
   * @param ctx The user context.
   * @param projectService The project service to use.
   * @param permissionService The permission service to use.
   *
   * @throws HubRuntimeException If inclusions list can't be retrieved for a project.
   * @throws HubPermissionException If inclusions list can't be retrieved for a project.
   * @throws IOException If inclusions list can't be retrieved for a project.
   */
  public static List<ProjectVersionInclusionMember> getInclusions(PermissionContext ctx, ProjectService projectService, PermissionService permissionService) throws HubRuntimeException, HubPermissionException, IOException {
    // Get all projects
    List<Project> projects = projectService.getAllProjects(PermissionContext.getInternalSystemPermissionContext());

    // projects came from the internal system context, so it holds projects the caller may not see.
    // Visibility is enforced per project in the loop below.
    List<ProjectVersionInclusionMember> result = new ArrayList<ProjectVersionInclusionMember>();

    // The map lets any included name resolve to a hub project, including projects the caller
    // cannot view. With duplicate names, the later project in the list wins.
    HashMap<String, Project> projectByName = new HashMap<String, Project>();
    for (Project project : projects) {
      projectByName.put(project.getName(), project);
      }

    // Obtain inclusions of the projects the user can see
    for (Project project : projects) {
      String warning = null;
      // Only projects passing VIEW_PROJECT for the caller contribute rows, so the result never
      // includes inclusions of hidden projects.
      boolean hasProjectPermission = permissionService.hasPermissionForTarget(ctx, SecuredOperation.VIEW_PROJECT, project);
      if (!hasProjectPermission) {
        continue;
        }

      ProjectVersion latestVersion = project.getLatestVersion();
      // A project with no version yet contributes nothing.
      if (latestVersion != null) {
        // Add inclusions for the given project
        String projectName = project.getName();
        int versionNumber = latestVersion.getVersionNumber();
        // The snapshot is read with system rights, because the caller's right to view this project
        // was already checked above.
        ByteBuffer buffer = projectService.getSnapshotAsByteBuffer(latestVersion, PermissionContext.getInternalSystemPermissionContext());
        // In each entry, index 0 holds the included project's name and index 1 holds its version
        // number as text.
        List<String[]> data = OPAProjectUtil.getInclusionsFromZippedProject(buffer);

        ProjectInclusions inclusions = new ProjectInclusions(projectName);
        for (String[] d : data) {
          String inclusionName = d[0];
          // A non-numeric version string throws NumberFormatException out of this method. submit
          // handles it in its generic Exception branch.
          int inclusionVersion = Integer.parseInt(d[1]);
          // The value stays -1 unless the name matches a hub project that has a latest version.
          // For example, an entry "X", "3" with hub project X at version 5 gives inclusionVersion
          // 3 and inclusionLatestVersion 5.
          int inclusionLatestVersion = -1;
          if (projectByName.containsKey(inclusionName)) {
            Project inclusionProject = projectByName.get(inclusionName);
            if (inclusionProject != null) {
              ProjectVersion v = inclusionProject.getLatestVersion();
              if (v != null) {
                inclusionLatestVersion = v.getVersionNumber();
                }
              }
            }
          // The member is recorded under the including project's latest version number. The
          // returned member is kept so a warning can be attached to it.
          ProjectVersionInclusionMember v = inclusions.add(versionNumber, inclusionName, inclusionVersion, inclusionLatestVersion);
          if (warning != null) {
            v.setWarning(warning);
            }
          }
        // Rows are appended project by project, in the order getAllProjects returned them.
        result.addAll(inclusions.getAllInclusions());
        }
      }

    return result;
    }
  }
