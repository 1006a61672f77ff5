/*
 * Handles a ListProjects SOAP request. It checks that the body holds a ListProjects element, loads
 * all projects through ProjectService under a PermissionContext built from the authentication
 * token, and lists each project that has a latest version and that the caller may view. For each
 * listed project it writes the name, description and the latest version's number, date and
 * creator, plus the creator's full name and any collection names. Full names are looked up through
 * UserService and cached per request by user name. The XML is built in a StringWriter and copied
 * to the response only at the end, so a failed user lookup can still send a fault in place of a
 * partial listing.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubXMLException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Project;
import com.oracle.determinations.hub.model.ProjectVersion;
import com.oracle.determinations.hub.model.User;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.ProjectService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWriterWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SoapListProjects extends AuthorisedSoapAction {
	private static final Logger log = LogManager.getLogger(SoapListProjects.class);
	
	/**
	 * The three services are fetched once per action instance from ServiceLocator.
	 */
	private final ProjectService service = ServiceLocator.getInstance().getProjectService();
	private final UserService userService = ServiceLocator.getInstance().getUserService();
	private final PermissionService permissionService = ServiceLocator.getInstance().getPermissionService();
	private Audit audit = new Audit("Read all projects", "Cannot read all projects", AuditObjectType.PROJECT, AuditOperation.READ);
	public static final String SOAP_ACTION = "\"http://oracle.com/determinations/opahub/listprojects\"";
	
	public SoapListProjects() {
		setAudit(audit);
	}
	
	@Override
	public byte requiresFeatures() {
		return 2;
	}
	
	@Override
	/**
	 * Runs the action
	 * 
	 * @throws ServletException
	 * @throws IOException
	 */
	public void submit() throws ServletException, IOException {
		log.debug("SoapListProjects");
		XMLWalker reader = getXMLWalker();
		HttpServletResponse response = getResponse();
		List<Project> projects = null;

		try {
			reader.enterRequiredElement("Body");
			reader.enterRequiredElement("ListProjects");
			// ListProjects carries no parameters; the element only has to be present.
			reader.leaveElement();
			reader.leaveElement();
		}
		catch (Exception e) {
			messageLogError(SOAP_ACTION+" Error parsing request", e);
			SOAPUtil.writeSoapFault(response, new HubXMLException("Error parsing request: " + e.getMessage(), e), SOAPUtil.SOAP_ERROR_CLIENT);
			return;
		}

		PermissionContext ctx;
		try {
			AuthenticationToken authToken = getAuthenticationToken();
			ctx = new PermissionContext(authToken, null);
			audit.setAuthentication(ctx);
    		projects = service.getAllProjects(ctx);
		}
		catch (HubPermissionException e) {
			audit.setFail(e);
    		SOAPUtil.writeSoapFault(response, e);
    		return;
		}
		catch (Exception e) {
			messageLogError(SOAP_ACTION+" Error getting projects", e);
    		log.error("Error getting projects", e);
    		SOAPUtil.writeSoapFault(response, e);
    		return;
		}

		// Buffering lets a later user lookup failure discard everything written so far and send
		// only a fault.
		StringWriter buffer = new StringWriter();
		XMLWriterWriter writer = new XMLWriterWriter(new PrintWriter(buffer));
		writer.writeProlog();
		SOAPUtil.openSoapBody(null, null, "hub", "http://oracle.com/determinations/opahub/", writer);
		writer.setCurrentPrefix("hub");
		writer.openElement("ListProjectsResponse");
		writer.openElement("Projects");
		// The map caches users by creator name, so ten projects by one creator cost one getUser
		// call; a null result is never told apart from a missing entry, so it is looked up again
		// for each such project.
		HashMap<String, User> users = new HashMap<String, User>();
		for (Project project : projects) {
			// Projects without a latest version are skipped before the permission check is made,
			// because the && stops at the first false test.
			if ((project.getLatestVersion() != null) && (permissionService.hasPermissionForTarget(ctx, SecuredOperation.VIEW_OPM_PROJECT, project))) {
				ProjectVersion latestVersion = project.getLatestVersion();
				User u = users.get(latestVersion.getCreatorUserName());
				if (u == null) {
					try {
						u = userService.getUser(latestVersion.getCreatorUserName(), ctx);
					}
					catch (Exception e) {
						// One failed lookup aborts the whole listing and is recorded as an audit
						// failure.
						audit.setFail(e);
						messageLogError(SOAP_ACTION+" Error getting projects", e);
			    		log.error("Error getting projects", e);
			    		SOAPUtil.writeSoapFault(response, e);
			    		return;
					}
					users.put(latestVersion.getCreatorUserName(), u);
				}
				writer.openElement("Project");
				writer.writeElement("ProjectName", project.getName());
				writer.writeElement("ProjectDescription", project.getDescription());
				// This holds the latest version's number as text, e.g. 3 becomes "3".
				writer.writeElement("Versions", Integer.toString(latestVersion.getVersionNumber()));
				writer.writeElement("VersionDate", SOAPUtil.getDateTime(latestVersion.getCreationDate()));
				writer.writeElement("VersionUser", latestVersion.getCreatorUserName());
				// A null user gives an empty full name instead of omitting the element.
				String fullName = (u != null) ? u.getFullName() : "";
				writer.writeElement("VersionUserFullName", fullName);
				
				// List the collections the project is in
				Set<String> collectionNames = project.getCollectionNames();
				// A null set omits the Collections element, while an empty set writes an empty
				// one.
				if (collectionNames!=null){
					writer.openElement("Collections");
					for(String collName:collectionNames){
						writer.writeElement("Collection", collName);
					}
					writer.closeElement("Collections");
				}
				
				writer.closeElement("Project");
			}
		}
		
		writer.closeElement("Projects");
		writer.closeElement("ListProjectsResponse");
		
		SOAPUtil.closeSoapBody(writer);
		writer.flush();
		// The status is set only once the whole body has been built, just before the buffer is
		// copied out.
		SOAPUtil.setSoapResponseOK(response);
		response.getWriter().write(buffer.toString());
		response.flushBuffer();
		log.debug("SoapListProjects finished");
		// Success is recorded only after the buffered response has been written and flushed.
		audit.setSuccess();
	}
}
