/*
 * Builds a JSON list of the inclusions used by the latest version of each project the caller may
 * view. submit makes a permission context from the request's authentication token, calls
 * getInclusions, and writes one object per inclusion member into an "Inclusions" array. It records
 * success or failure on the audit entry. getInclusions loads every project under the internal
 * system context and indexes them by name. For each viewable project it reads the latest version's
 * snapshot, extracts the inclusion name and version pairs, and looks up each included project's
 * latest version number.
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

public class JsonListInclusions extends JsonAction{
	private static final Logger log = LogManager.getLogger(JsonListInclusions.class);

    private final ProjectService projectService = ServiceLocator.getInstance().getProjectService();
    

	private final PermissionService permissionService;

	private final Audit audit;
	
	public JsonListInclusions() {
		super();
    	this.permissionService = ServiceLocator.getInstance().getPermissionService();

        // One audit object per action instance is registered through setAudit; submit later sets
        // its authentication and its success or failure on this same object.
        this.audit = new Audit("Read all inclusions", "Cannot read all inclusions", AuditObjectType.INCLUSION, AuditOperation.READ);
        setAudit(audit);
	}

	@Override
	public void submit() throws ServletException, IOException {
		
		final HttpServletRequest request = getRequest();
		final HttpServletResponse response = getResponse();

        final AuthenticationToken auth = WebUtil.getAuthenticationToken(request);
        final PermissionContext ctx = new PermissionContext(auth,null);
        // The audit is tied to the caller before any work starts, so a failure recorded later is
        // attributed to this caller.
        this.audit.setAuthentication(ctx);

        try {
        	List<ProjectVersionInclusionMember> inclusions = getInclusions(ctx,this.projectService,this.permissionService);

            // Try-with-resources closes the writer even if writing throws; such an exception then
            // reaches the generic catch below.
            try (final JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
                writer.object();
                writer.key("Inclusions").array();
                for (final ProjectVersionInclusionMember inclusion : inclusions) {
                	writer.object();
                	writer.key("ProjectName").value(inclusion.getProjectName());
                	writer.key("ProjectVersion").value(inclusion.getProjectVersion());
                	writer.key("InclusionName").value(inclusion.getInclusionName());
                	writer.key("InclusionVersion").value(inclusion.getInclusionVersion());
                	// The value -1 comes from getInclusions when the included project is not found
                	// or has no version, and it is written as an empty string.
                	writer.key("InclusionLatestVersion").value(inclusion.getInclusionLatestVersion()==-1? "":inclusion.getInclusionLatestVersion());
                	writer.key("UpToDate").value(inclusion.isInclusionUpToDate()?"Yes":"No");
                	writer.key("Warning").value(inclusion.getWarning()==null?"":inclusion.getWarning());
                	writer.endObject();
                }
                writer.endArray();
                writer.endObject();
            }
            // Success is recorded only after the writer has closed without an exception.
            this.audit.setSuccess();
        } catch (HubPermissionException ex) {
            this.audit.setFail(ex);
            log.error("Failed to retrieve inclusions", ex);
            handlePermissionsException(ex);
        } catch (final Exception ex) {
            log.error(ex.getMessage(), ex);
            handleException(ex);
        }		
	}
	
	public static List<ProjectVersionInclusionMember> getInclusions(PermissionContext ctx, ProjectService projectService, PermissionService permissionService) throws HubRuntimeException, HubPermissionException, IOException{
        // Projects are loaded with the internal system context, so the name index also covers
        // projects the caller cannot view; view permission is checked per project further down.
        final List<Project> projects = projectService.getAllProjects(PermissionContext.getInternalSystemPermissionContext());
        List<ProjectVersionInclusionMember> result = new ArrayList<ProjectVersionInclusionMember>();

        // If two projects share a name, the later one in the list replaces the earlier one in this
        // map.
        HashMap<String, Project> projectByName = new HashMap<String,Project>();
        for (Project project : projects) {
        	projectByName.put(project.getName(), project);
        }

        for (final Project project : projects) {
        	String warning = null;
        	boolean hasProjectPermission =  permissionService.hasPermissionForTarget(ctx, SecuredOperation.VIEW_OPM_PROJECT, project);
        	if (!hasProjectPermission) {
        		continue;
        	}
            final ProjectVersion latestVersion = project.getLatestVersion();

            // A project with no latest version adds no entries to the result.
            if (latestVersion != null) {
                final String projectName = project.getName();
                final int versionNumber = latestVersion.getVersionNumber();
	            // The snapshot is read under the internal system context because view permission
	            // was already confirmed for this project.
	            final ByteBuffer buffer = projectService.getSnapshotAsByteBuffer(latestVersion, PermissionContext.getInternalSystemPermissionContext());
	            final List<String[]> data = OPAProjectUtil.getInclusionsFromZippedProject(buffer);
                final ProjectInclusions inclusions = new ProjectInclusions(projectName);
            
                for (final String[] d : data) {
			        // Each row holds the inclusion name first and its version as decimal text
			        // second; non-numeric text makes parseInt throw NumberFormatException, which
			        // reaches submit's generic catch.
			        String inclusionName = d[0];
			        int inclusionVersion = Integer.parseInt(d[1]);
			        int inclusionLatestVersion = -1;
			        
			        // For example, if version 4 of project A includes B at version 2 and B's
			        // latest version is 3, the member gets (4, B, 2, 3); if no project is named B,
			        // the latest version stays -1.
			        if (projectByName.containsKey(inclusionName)){
			        	Project inclusionProject = projectByName.get(inclusionName);
			        	if (inclusionProject!=null) {
			        		ProjectVersion v = inclusionProject.getLatestVersion();
			        		if (v!=null) {
			        			inclusionLatestVersion = v.getVersionNumber();
			        		}
			        	}
			        }
			        final ProjectVersionInclusionMember member = inclusions.add(versionNumber, inclusionName, inclusionVersion,inclusionLatestVersion);
			        if (warning!=null) {
				        member.setWarning(warning);			        	
			        }
                }
                // Members are appended project by project, in the order the projects were
                // returned.
                result.addAll(inclusions.getAllInclusions());
            }
        }
		
		return result;
	}

}
