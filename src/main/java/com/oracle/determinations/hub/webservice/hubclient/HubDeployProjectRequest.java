package com.oracle.determinations.hub.webservice.hubclient;

import com.oracle.determinations.hub.service.ServiceHttpParams;
import com.oracle.determinations.hub.service.ServiceRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.nio.ByteBuffer;

/**
 * Hub DeployProject SOAP request
 */
@Deprecated
public final class HubDeployProjectRequest implements ServiceRequest
{
	private final String      m_ServiceURL;
	private final String      m_Token;
	private final boolean     m_BinarySecurityToken;
	private final String      m_DeploymentName;
	private final String      m_ReleaseVersionCompat;
	private final String      m_Description;
	private final String      m_Collection;
	private final boolean     m_Activate;
	private final boolean     m_ConfirmCreate;
	private final boolean     m_ConfirmReplaceActive;
	private final boolean     m_TrialRun;
	private final ByteBuffer  m_ProjectData;

/**
 * Constructs a DeployProject SOAP request with a byte array for the project data.
 *
 * @param sServiceURL               - URL of a hub deployproject service
 * @param sToken                    - full text of a JWT authentication token to be supplied in the soap header
 * @param bBinarySecurityToken      - if true, wrap the security token in a BinarySecurityToken tag in the soap header
 * @param sDeploymentName           - name of the deployment to create
 * @param sReleaseVersionCompat     - specific release version with which to compile a deployment
 * @param sDescription              - description of the deployment
 * @param sCollection               - name of a Collection of client profiles that includes all the clients that will
 *                                    access the deployed decision services
 * @param bActivate                 - if true, create an Active deployment
 * @param bConfirmCreate            - if true, create a new deployment without asking first
 * @param bConfirmReplaceActive     - if true, deactivate a currently Active deployment to make this deployment Active
 * @param projectData               - byte array containing project snapshot (sent Base 64-encoded) or null to request
 *                                    a trial only (compile but don't deploy a new or updated deployment)
 */
public HubDeployProjectRequest(
		String          sServiceURL, 
		String          sToken, 
		boolean         bBinarySecurityToken, 
		String          sDeploymentName, 
		String          sReleaseVersionCompat, 
		String          sDescription, 
		String          sCollection, 
		boolean         bActivate, 
		boolean         bConfirmCreate, 
		boolean         bConfirmReplaceActive, 
		byte[]          projectData) 
{
	m_ServiceURL = sServiceURL;
	m_Token = sToken;
	m_BinarySecurityToken = bBinarySecurityToken;
	m_DeploymentName = sDeploymentName;
	m_ReleaseVersionCompat = sReleaseVersionCompat;
	m_Description = sDescription;
	m_Collection = sCollection;
	m_Activate = bActivate;
	m_ConfirmCreate = bConfirmCreate;
	m_ConfirmReplaceActive = bConfirmReplaceActive;
	// A trial run is implied only by null project data; no caller-supplied flag exists, so
	// supplying any data, even an empty array, means a real deployment.
	m_TrialRun = projectData == null;
	// ByteBuffer.wrap shares the caller's array without copying, so changes made to it before
	// getRequest is called appear in the encoded snapshot.
	m_ProjectData = projectData == null ? null : ByteBuffer.wrap( projectData );
}

/**
 * Constructs a DeployProject request with a byte buffer for the project data.
 *
 * @param sServiceURL               - URL of a hub deployproject service
 * @param sToken                    - full text of a JWT authentication token to be supplied in the soap header
 * @param bBinarySecurityToken      - if true, wrap the security token in a BinarySecurityToken tag in the soap header
 * @param sDeploymentName           - name of the deployment to create
 * @param sReleaseVersionCompat     - specific release version with which to compile a deployment
 * @param sDescription              - description of the deployment
 * @param sCollection               - name of a Collection of client profiles that includes all the clients that will
 *                                    access the deployed decision service
 * @param bActivate                 - if true, create an Active deployment
 * @param bConfirmCreate            - if true, create a new deployment without asking first
 * @param bConfirmReplaceActive     - if true, deactivate a currently Active deployment to make this deployment Active
 * @param projectData               - byte buffer containing project snapshot or null to request a trial only (compile but 
 *                                    don't deploy a new or updated deployment)
 */
public HubDeployProjectRequest(
      String          sServiceURL, 
      String          sToken, 
      boolean         bBinarySecurityToken, 
      String          sDeploymentName, 
      String          sReleaseVersionCompat, 
      String          sDescription, 
      String          sCollection, 
      boolean         bActivate, 
      boolean         bConfirmCreate, 
      boolean         bConfirmReplaceActive, 
      ByteBuffer      projectData) 
{
   m_ServiceURL = sServiceURL;
   m_Token = sToken;
   m_BinarySecurityToken = bBinarySecurityToken;
   m_DeploymentName = sDeploymentName;
   m_ReleaseVersionCompat = sReleaseVersionCompat;
   m_Description = sDescription;
   m_Collection = sCollection;
   m_Activate = bActivate;
   m_ConfirmCreate = bConfirmCreate;
   m_ConfirmReplaceActive = bConfirmReplaceActive;
   // The same rule as the array constructor: null data means a trial only.
   m_TrialRun = projectData == null;
   // The buffer is kept by reference, so its contents and position when getRequest runs decide
   // what is encoded.
   m_ProjectData = projectData;
}

@Override
public String getRequest() 
{
	XMLStringBufferWriter w = new XMLStringBufferWriter();

	w.setCurrentPrefix( "soapenv" );
	w.openElement(
		"Envelope", 
		new String[] {"xmlns:soapenv"}, 
		new String[] {"http://schemas.xmlsoap.org/soap/envelope/"});
		w.openElement( "Header" );
			// Each prefix change applies to the elements written after it, so the prefix is
			// switched back to soapenv before the Header and Body tags are closed.
			w.setCurrentPrefix( "wsse" );
			w.openElement( 
				"Security", 
				new String[] {"xmlns:wsse"}, 
				new String [] {"http://schemas.xmlsoap.org/ws/2002/07/secext"});
				// The token goes either directly in a BinarySecurityToken element marked as Base64
				// JWT, or as the KeyIdentifier inside a SecurityTokenReference.
				if( m_BinarySecurityToken ) {
					w.writeElement(
						"BinarySecurityToken",
						new String [] {"ValueType", "EncodingType"},
						new String [] {"JWT", "#Base64Binary"},
						m_Token );
				}
				else {
					w.openElement( "SecurityTokenReference" );
					w.writeElement( "KeyIdentifier", m_Token );
					w.closeElement( "SecurityTokenReference" );
				}
			w.closeElement( "Security" );
			w.setCurrentPrefix( "soapenv" );
		w.closeElement( "Header" );
		w.openElement( "Body" );
		w.setCurrentPrefix( "hub" );
		w.openElement( 
			"DeployProjectRequest",
			new String[] {"xmlns:hub"}, 
			new String[] {"http://oracle.com/determinations/opahub/"});
			w.writeElement( "DeploymentName", m_DeploymentName );
			// The release version for compiling the deployment is sent under the OPAVersion
			// element name.
			w.writeElement( "OPAVersion", m_ReleaseVersionCompat );
			w.writeElement( "Description", m_Description );
			w.openElement( "Collections" );
				w.writeElement( "Collection", m_Collection );
			w.closeElement( "Collections" );
			// Flags are sent as empty marker elements only when true; an absent element stands for
			// false.
			if( m_Activate ) {
				w.writeElement( "Activate" );
			}
			if( m_ConfirmCreate ) {
				w.writeElement( "ConfirmCreate" );
			}
			if( m_ConfirmReplaceActive ) {
				w.writeElement( "ConfirmReplaceActive" );
			}
			// The request carries exactly one of TrialRun or SnapshotData, never both.
			if( m_TrialRun ) {
				w.writeElement( "TrialRun" );
			}
			else {
				w.openElement( "SnapshotData" );
				w.writeBase64Buffer( m_ProjectData );
				w.closeElement( "SnapshotData" );
			}
		w.closeElement( "DeployProjectRequest" );
		w.setCurrentPrefix( "soapenv" );
		w.closeElement( "Body" );
	w.closeElement( "Envelope" );

	return w.getContents();
}

@Override
public String getServiceName()
{
	// This is a fixed service identifier URI, separate from the endpoint URL given to the
	// constructor.
	return "http://oracle.com/determinations/opahub/deployproject";
}

@Override
public boolean logRequestOnError()
{
	// The request text includes the token and, outside a trial, the whole snapshot in Base64.
	return false;
}

@Override
public ServiceHttpParams getHTTPParameters() 
{
   // The endpoint comes only from the URL passed to the constructor.
   return ServiceHttpParams.fromSimpleURL( m_ServiceURL );
}


}
