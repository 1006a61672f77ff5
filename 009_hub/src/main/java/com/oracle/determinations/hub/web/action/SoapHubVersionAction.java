/*
 * Answers the SOAP version request with a fixed Hub version string, the engine's version
 * identifier, a fixed path string, the deployment model and the maximum deployment size. submit
 * first checks that the body holds a VersionRequest element. It then reads the two deployment
 * values through the config property service under the caller's permission context, and only after
 * that writes the envelope. A parse or lookup failure writes a SOAP fault and returns before any
 * response body is started, instead of sending a partial VersionResponse.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.engine.Version;
import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubXMLException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWriterWriter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This action returns information about the Hub and OPA versions, and the deployment model
 * 
 */
public class SoapHubVersionAction extends AuthorisedSoapAction {
	private static final Logger log = LogManager.getLogger(SoapHubVersionAction.class);
	public static final String SOAP_ACTION = "\"http://oracle.com/determinations/opahub/version\"";

	/**
	 * Audit record for this action instance, registered with the base class in the constructor.
	 * submit attaches the caller's permission context to it and marks it failed when the lookup is
	 * refused with a permission exception. Its success message is empty.
	 */
	private Audit audit = new Audit("","Cannot read deployment model and maximum deployment size",AuditObjectType.DEPLOYMENT_INFORMATION,AuditOperation.READ);

	/**
	 * Creates the SOAP access for the action with API authorization
	 */
	public SoapHubVersionAction(){
		super(AuthType.API);
		setAudit(audit);
	}
	@Override
	public void submit( ) throws ServletException, IOException {
		log.debug("SoapHubVersionAction called");

		XMLWalker reader = getXMLWalker( );
		HttpServletResponse response = getResponse( );

		// parse the request
		try {
			// The request has no parameters, so parsing only checks that Body and VersionRequest
			// are present. Any exception here is wrapped in a HubXMLException fault and ends the
			// call before config is read.
			reader.enterRequiredElement("Body");
			reader.enterRequiredElement("VersionRequest"); // there are no request parameters
			reader.leaveElement(); // VersionRequest
			reader.leaveElement(); // Body
		} catch ( Exception e ) {
			messageLogError("SOAP Action \"http://oracle.com/determinations/opahub/version\" Error parsing request" , e);
			log.error("Error parsing request", e);
			SOAPUtil.writeSoapFault(response, new HubXMLException("Error parsing request: "+e.getMessage(), e), (byte) 2);
			return;
		}

		// get the deployment mode and max number of deployments
		int deploymentModel;
		// Both values are assigned only inside the try below; each catch returns, which is what
		// lets the writing code use them afterwards.
		int deploymentMaxSize;
		try {
			AuthenticationToken authToken = getAuthenticationToken();
			PermissionContext ctx = new PermissionContext(authToken, null);
			// The context goes on the audit before the lookup so that a permission failure
			// recorded by the catch below names the caller.
			audit.setAuthentication(ctx);
			ConfigPropertyService propService = ServiceLocator.getInstance().getConfigPropertyService();
			deploymentModel = propService.getDeploymentModel(ctx);
			deploymentMaxSize = propService._getDeploymentMaxSize();
		} catch (HubPermissionException e) {
			audit.setFail(e);
			messageLogError("SOAP Action \"http://oracle.com/determinations/opahub/version\" Error getting Hub Versions", e);
			log.error("error getting Hub Versions", e);
			SOAPUtil.writeSoapFault(response, e); 
			return;
		} catch (Exception e) {
			// Other failures are logged and reported as a fault, but the audit is not marked
			// failed.
			messageLogError("SOAP Action \"http://oracle.com/determinations/opahub/version\" Error getting Hub Versions", e);
			log.error("error getting Hub Versions", e);
			SOAPUtil.writeSoapFault(response, e);
			return;
		}

		// The OK status and envelope are written only after both values are known, because a fault
		// cannot replace a body that has already started.
		SOAPUtil.setSoapResponseOK(response);
		XMLWriterWriter writer = new XMLWriterWriter( response.getWriter( )  );
		writer.writeProlog( );
		SOAPUtil.openSoapBody(null, null, "hub", "http://oracle.com/determinations/opahub/", writer);
		writer.setCurrentPrefix("hub");
		// construct the response
		String timestamp = SOAPUtil.getCurrentDateTime(); // have a single timestamp
		writer.openElement( "VersionResponse" , new String[]{"timestamp"}, new String[]{timestamp});
		writer.openElement( "HubVersion" );
		writer.writeString("12.2.14.202");
		writer.closeElement( "HubVersion" );
		
		writer.openElement( "OPAVersion" );
		writer.writeString(Version.VERSION_ID);		
		writer.closeElement( "OPAVersion" );
		
		writer.openElement( "OPMVersion" );
		writer.writeString("/auth/install/Oracle_Policy_Modeling_19A.exe");		
		writer.closeElement( "OPMVersion" );
		
		writer.openElement( "DeploymentModel" ); 
			// deployment model 2 is the test model
			if ( deploymentModel == 2 ) {
				writer.writeString( "test");
			} else {
				// Any model value other than 2, including 0 or a negative number, is reported as
				// production.
				writer.writeString( "production");
			}
		writer.closeElement( "DeploymentModel" );
		// The maximum size is written as plain decimal text; for example, 25 is written as the
		// text 25 inside DeploymentMaxSize.
		writer.writeElement( "DeploymentMaxSize", Integer.toString(deploymentMaxSize));
		writer.closeElement( "VersionResponse" );

		SOAPUtil.closeSoapBody(writer);
		// The XML writer is flushed before the response buffer so that all buffered envelope text
		// reaches the client.
		writer.flush();
		response.flushBuffer();
		log.debug("SoapHubVersionAction finished");
	}

}
