package com.oracle.determinations.hub.webservice.hubclient;

import com.oracle.determinations.hub.service.ServiceHttpParams;
import com.oracle.determinations.hub.service.ServiceRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

/**
 * Hub GetDeployment SOAP request: asks for one version of a deployment with its data (read by
 * {@link HubGetDeploymentResponseParser}).
 */
@Deprecated
public final class HubGetDeploymentRequest implements ServiceRequest
{
	private final String  m_ServiceURL;
	private final String  m_Token;
	private final boolean m_BinarySecurityToken;
	private final String  m_DeploymentName;
	private final int     m_DeploymentVersion;

	/**
	 * @param sServiceURL          - URL of the hub's SOAP service
	 * @param sToken               - the security token supplied in the soap header
	 * @param bBinarySecurityToken - if true, wrap the token in a BinarySecurityToken tag, else in a
	 *                               SecurityTokenReference
	 * @param sDeploymentName      - name of the deployment
	 * @param iDeploymentVersion   - version to get, or -1 for the latest version
	 */
	public HubGetDeploymentRequest(String sServiceURL, String sToken, boolean bBinarySecurityToken,
			String sDeploymentName, int iDeploymentVersion)
	{
		m_ServiceURL = sServiceURL;
		m_Token = sToken;
		m_BinarySecurityToken = bBinarySecurityToken;
		m_DeploymentName = sDeploymentName;
		m_DeploymentVersion = iDeploymentVersion;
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
				w.setCurrentPrefix( "wsse" );
				w.openElement(
					"Security",
					new String[] {"xmlns:wsse"},
					new String [] {"http://schemas.xmlsoap.org/ws/2002/07/secext"});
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
				"GetDeploymentRequest",
				new String[] {"xmlns:hub"},
				new String[] {"http://oracle.com/determinations/opahub/"});
				w.writeElement( "DeploymentName", m_DeploymentName );
				// without a version the hub returns the latest one
				if( m_DeploymentVersion != -1 ) {
					w.writeElement( "DeploymentVersion", Integer.toString( m_DeploymentVersion ) );
				}
			w.closeElement( "GetDeploymentRequest" );
			w.setCurrentPrefix( "soapenv" );
			w.closeElement( "Body" );
		w.closeElement( "Envelope" );

		return w.getContents();
	}

	@Override
	public String getServiceName()
	{
		return "http://oracle.com/determinations/opahub/getdeployment";
	}

	@Override
	public boolean logRequestOnError()
	{
		// the request holds the token
		return false;
	}

	@Override
	public ServiceHttpParams getHTTPParameters()
	{
		return ServiceHttpParams.fromSimpleURL( m_ServiceURL );
	}
}
