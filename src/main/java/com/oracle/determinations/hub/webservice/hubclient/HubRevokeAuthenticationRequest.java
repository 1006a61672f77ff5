package com.oracle.determinations.hub.webservice.hubclient;

import com.oracle.determinations.hub.service.ServiceHttpParams;
import com.oracle.determinations.hub.service.ServiceRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

/**
 * Hub RevokeToken SOAP request: revokes the security token given in its header (read by
 * {@link HubRevokeAuthenticationResponseParser}).
 */
@Deprecated
public final class HubRevokeAuthenticationRequest implements ServiceRequest
{
	private final String m_ServiceURL;
	private final String m_Token;

	/**
	 * @param sServiceURL - URL of the hub's SOAP service
	 * @param sToken      - the security token to revoke, as issued by the hub's authenticate service
	 */
	public HubRevokeAuthenticationRequest(String sServiceURL, String sToken)
	{
		m_ServiceURL = sServiceURL;
		m_Token = sToken;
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
					w.openElement( "SecurityTokenReference" );
					w.writeElement( "KeyIdentifier", m_Token );
					w.closeElement( "SecurityTokenReference" );
				w.closeElement( "Security" );
				w.setCurrentPrefix( "soapenv" );
			w.closeElement( "Header" );
			w.openElement( "Body" );
			w.setCurrentPrefix( "hub" );
			w.writeElement(
				"RevokeTokenRequest",
				new String[] {"xmlns:hub"},
				new String[] {"http://oracle.com/determinations/opahub/"});
			w.setCurrentPrefix( "soapenv" );
			w.closeElement( "Body" );
		w.closeElement( "Envelope" );

		return w.getContents();
	}

	@Override
	public String getServiceName()
	{
		return "http://oracle.com/determinations/opahub/revoke";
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
