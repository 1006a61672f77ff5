/*
 * Answers the list-projects SOAP request with each project that has a latest version. Each entry
 * gives the project name, description, latest version number, creation date, creator user name,
 * creator full name and collection names. submit checks the request shape, fetches all projects
 * under the caller's permission context, and then resolves each creator to a User through the user
 * service. It sets the OK status and writes the envelope only after every lookup has succeeded.
 * Any failure before that point is therefore reported as a SOAP fault instead of a partial list.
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
import com.oracle.determinations.hub.service.ProjectService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWriterWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This action returns a list of all projects		 
 */
public class SoapListProjects extends AuthorisedSoapAction {
	private static final Logger log = LogManager.getLogger(SoapListProjects.class);
	/**
	 * Both services are looked up once, when the action is constructed, and are reused for every
	 * call to submit.
	 */
	private final ProjectService service = ServiceLocator.getInstance().getProjectService();
	private final UserService userService = ServiceLocator.getInstance().getUserService();
	private Audit audit = new Audit(	"Read all projects",
			"Cannot read all projects", 
			AuditObjectType.PROJECT,
			AuditOperation.READ );

	public static final String SOAP_ACTION = "\"http://oracle.com/determinations/opahub/listprojects\"";

	public SoapListProjects( ) {
		setAudit(audit);
	}

	@Override
	public byte requiresFeatures(){
	    return 2;
	}
		
	@Override
	public void submit( ) throws ServletException, IOException {
		log.debug("SoapListProjects");
		XMLWalker reader = getXMLWalker( );
		HttpServletResponse response = getResponse( );
		List<Project> projects;

		try {
			// parse the request
			reader.enterRequiredElement( "Body" );
			reader.enterRequiredElement( "ListProjects" );
			reader.leaveElement( ); // ListProjects
			reader.leaveElement( ); // Body
			projects = null;
		} catch ( Exception e ) {
			messageLogError("SOAP Action \"http://oracle.com/determinations/opahub/listprojects\" Error parsing request" , e);
			SOAPUtil.writeSoapFault(response, new HubXMLException("Error parsing request: "+e.getMessage(), e), (byte) 2);
			return;
		}
		
	    // Declared outside the try because the creator lookups below reuse the same context.
	    PermissionContext ctx;

		try {
			AuthenticationToken authToken = getAuthenticationToken( );
			ctx = new PermissionContext( authToken , null );
			// The audit gets the context before the fetch so that a permission failure recorded
			// below carries the caller.
			audit.setAuthentication( ctx );  
			projects = service.getAllProjects( ctx );			
		} catch ( HubPermissionException e ) {
			// A permission refusal marks the audit failed; other failures in this method are
			// logged but leave the audit as it is.
			audit.setFail( e );
			SOAPUtil.writeSoapFault(response, e);
			return;
		} catch ( Exception e ) {
			messageLogError("SOAP Action \"http://oracle.com/determinations/opahub/listprojects\" Error getting projects" , e);
			log.error( "Error getting projects" , e );
			SOAPUtil.writeSoapFault(response, e);
			return;		
		}

		// Caches users by creator name so that each creator is fetched once per response. A null
		// result is not cached, so that name is fetched again for every project that uses it.
		// The lookups are done before anything is written to the response.
		HashMap<String, User> users = new HashMap<String, User>();
		for ( Project project : projects ) {
			ProjectVersion latestVersion = project.getLatestVersion( );
			if ( latestVersion == null || users.get(latestVersion.getCreatorUserName()) != null ) continue;
			try {
				User u = userService.getUser(latestVersion.getCreatorUserName(), ctx);
				if (u != null) {
					users.put(latestVersion.getCreatorUserName(), u);
				}
			} catch ( Exception e ) {
				// A failure resolving any one creator abandons the whole response with a fault,
				// and the audit is not marked failed.
				messageLogError("SOAP Action \"http://oracle.com/determinations/opahub/listprojects\" Error getting projects" , e);
				log.error( "Error getting projects" , e );
				SOAPUtil.writeSoapFault(response, e);
				return;
			}
		}

		// Nothing has been written to the response before this point, which is why the fault paths
		// above can still send a fault.
		SOAPUtil.setSoapResponseOK(response);
		XMLWriterWriter writer = new XMLWriterWriter( response.getWriter( )  );
		writer.writeProlog( );
		SOAPUtil.openSoapBody(null, null, "hub", "http://oracle.com/determinations/opahub/", writer);

		writer.setCurrentPrefix("hub");
		writer.openElement( "ListProjectsResponse" );
		writer.openElement( "Projects" );
		
		for ( Project project : projects ) {
			// there may be no latest version, in which case there is nothing to output
			if ( project.getLatestVersion( ) == null ) continue; 
			ProjectVersion latestVersion = project.getLatestVersion( );
			// A creator that could not be resolved is absent from the map and gives null here.
			User u = users.get(latestVersion.getCreatorUserName());
			writer.openElement( "Project" );
			writer.writeElement( "ProjectName" , project.getName( ) );
			writer.writeElement( "ProjectDescription" , project.getDescription( ) );
			// Versions carries the latest version number, not a count; a project whose latest
			// version is 7 writes 7.
			writer.writeElement( "Versions" , Integer.toString( latestVersion.getVersionNumber( ) ) );
			writer.writeElement( "VersionDate" , SOAPUtil.getDateTime( latestVersion.getCreationDate( ) ) );
			writer.writeElement( "VersionUser" , latestVersion.getCreatorUserName( ) );
			// An unresolved creator still gets a VersionUserFullName element, with empty text.
			String fullName = (u != null) ? u.getFullName() : "";
			writer.writeElement( "VersionUserFullName" , fullName);
			Set<String> collectionNames = project.getCollectionNames( );
			// A null set omits Collections entirely, while an empty set writes an empty
			// Collections element.
			if ( collectionNames != null ) {
				writer.openElement( "Collections" );
				for ( String collName : collectionNames ) {
					writer.writeElement( "Collection" , collName );
				}
				writer.closeElement( "Collections" );
			}
			writer.closeElement( "Project" );
		}

		writer.closeElement( "Projects" );
		writer.closeElement( "ListProjectsResponse" ); 
		SOAPUtil.closeSoapBody(writer);
		writer.flush( );
		response.flushBuffer( );
		log.debug("SoapListProjects finished");
		// Success is recorded only once the response has been flushed.
		audit.setSuccess();	
	}
}
