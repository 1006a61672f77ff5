/*
 * Answers a SOAP request for all versions of one project, which is found by the name given in the
 * request. submit reads the name from the request body and resolves it to a project under a
 * permission context built from the caller's authentication token. It then fetches that project's
 * versions by id and writes a response: the project's details, followed by one Version element per
 * version. A request-parsing error or a missing project becomes a client fault, and any other
 * error a server fault; each returns before the success response is started. The audit field is
 * registered in the constructor and updated during submit, and it is marked successful only after
 * the response is flushed.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubXMLException;
import com.oracle.determinations.hub.exception.ProjectNotFoundException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Project;
import com.oracle.determinations.hub.model.ProjectVersion;
import com.oracle.determinations.hub.service.ProjectService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWriterWriter;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This action returns a list of all the versions of a project		 
 */
public class SoapListProjectVersions extends AuthorisedSoapAction {
	private static final Logger log = LogManager.getLogger(SoapListProjectVersions.class);
	/**
	 * Looked up once, when the action object is created, and reused for both service calls in
	 * submit.
	 */
	private final ProjectService service = ServiceLocator.getInstance().getProjectService();
	/**
	 * An instance field rather than a shared constant, because submit overrides its messages with
	 * the requested project's name.
	 */
	private Audit audit = new Audit(	"Read all project versions of a project",
			"Cannot read all project versions of a project", 
			AuditObjectType.PROJECT_VERSION,
			AuditOperation.READ );

	/**
	 * The value includes its surrounding double quotes as part of the string.
	 */
	public static final String SOAP_ACTION = "\"http://oracle.com/determinations/opahub/listprojectversions\"";

	public SoapListProjectVersions( ) {
		// Registers the same Audit object that submit later changes, so the message overrides,
		// authentication and outcome set there apply to the registered audit.
		setAudit(audit);
	}
	
	@Override
	public byte requiresFeatures(){
	    return 2;
	}

	@Override
	public void submit( ) throws ServletException, IOException {
		log.debug("SoapListProjectVersions");
		XMLWalker reader = getXMLWalker( );
		HttpServletResponse response = getResponse( );
		
		String projectName = null;  

		// parse the request
		try {
			// Body and ListProjectVersions are entered as required elements, but ProjectID only
			// through enterElement. Any exception thrown in this block, of any type, is reported
			// as a client fault.
			reader.enterRequiredElement( "Body" );
			reader.enterRequiredElement( "ListProjectVersions" );
			// The ProjectID element carries the project name, which is used for a lookup by name
			// below.
			reader.enterElement( "ProjectID" );
			projectName = reader.getString( );
			reader.leaveElement( );
			reader.leaveElement( ); // ListProjectVersions
			reader.leaveElement( ); // Body
		} catch ( Exception e ) {
			messageLogError("SOAP Action \"http://oracle.com/determinations/opahub/listprojectversions\" Error parsing request" , e);
			SOAPUtil.writeSoapFault(response, new HubXMLException("Error parsing request: "+e.getMessage(), e), SOAPUtil.SOAP_ERROR_CLIENT);
			return;
		} 

		// The audit messages name the project only when a non-empty name was read. Otherwise the
		// generic texts set on the field remain.
		if (projectName != null && projectName.length() > 0) {
			audit.overrideMessages(
					String.format("Read all project versions of project '%s'", projectName), 
					String.format("Cannot read all project versions of a project '%s'", projectName));
		}

		Project project;
		List<ProjectVersion> versions = null;
		try {

			AuthenticationToken authToken = getAuthenticationToken( );
			// The second constructor argument is passed as null.
			PermissionContext ctx = new PermissionContext( authToken , null );
			audit.setAuthentication( ctx );

			// The name is resolved to a project first because versions are listed by project id.
			project = service.getProjectByName( projectName , ctx );
			versions = service.getAllProjectVersions( project.getId( ) , ctx );

		} catch ( ProjectNotFoundException e ) {
			log.info("Project "+projectName+" not found");
			SOAPUtil.writeSoapFault(response, "Project "+projectName+" not found", SOAPUtil.SOAP_ERROR_CLIENT);
			return;
		} catch ( HubPermissionException e ) {
			// Only permission failures are recorded on the audit. A missing project or any other
			// exception returns a fault without calling setFail or setSuccess.
			audit.setFail( e );
			log.error("Error getting project versions", e );
			SOAPUtil.writeSoapFault(response, "Error getting project versions "+e.getMessage(), SOAPUtil.SOAP_ERROR_SERVER);
			return;		
		} catch ( Exception e ) {
			log.error("Error getting project versions", e );
			SOAPUtil.writeSoapFault(response, "Error getting project versions "+e.getMessage(), SOAPUtil.SOAP_ERROR_SERVER);
			return;		
		}

		// From here on nothing catches exceptions, so an IOException while writing or flushing
		// leaves submit without reaching audit.setSuccess.
		SOAPUtil.setSoapResponseOK(response);
		XMLWriterWriter writer = new XMLWriterWriter( response.getWriter( )  );
		writer.writeProlog( );
		SOAPUtil.openSoapBody(null, null, "hub", "http://oracle.com/determinations/opahub/", writer);

		writer.setCurrentPrefix("hub");
		writer.openElement( "ListProjectVersionsResponse" );
		writer.writeElement( "ProjectID" , project.getName() );
		// ProjectDescription and LastUpdated are left out when null. The per-version fields below
		// are always written.
		if ( project.getDescription( ) != null ) writer.writeElement( "ProjectDescription" , project.getDescription( ) );
		if ( project.getLastUpdated( ) != null ) {
			writer.writeElement( "LastUpdated" , SOAPUtil.getDateTime( project.getLastUpdated( ) ) );
		}

		writer.openElement( "Versions" );
		// An empty list produces an empty Versions element.
		for ( ProjectVersion version : versions ) {
			writer.openElement( "Version" );
			// The int version number is written as its decimal text, for example 3 becomes "3".
			writer.writeElement( "VersionNumber" , Integer.toString( version.getVersionNumber( ) ) );
			writer.writeElement( "CreationDate" , SOAPUtil.getDateTime( version.getCreationDate( ) ) );
			writer.writeElement( "CreatedByUser" , version.getCreatorUserName( ) );
			writer.writeElement( "Description" , version.getDescription( ) );
			writer.closeElement(  "Version" );
		}
		writer.closeElement( "Versions" );

		writer.closeElement( "ListProjectVersionsResponse" ); 
		SOAPUtil.closeSoapBody(writer);
		writer.flush( );
		response.flushBuffer( );
		// Success is recorded only after the whole body has been written and flushed to the
		// client.
		audit.setSuccess( ); 
		log.debug("SoapListProjectVersions finished");
	}

}
