package com.oracle.determinations.hub.webservice.hubclient;

import com.oracle.determinations.hub.service.ServiceHttpParams;
import com.oracle.determinations.hub.service.ServiceRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

/**
 * Hub Authenticate SOAP request: logs in with a user name token and asks the hub for a security
 * token (read by {@link HubAuthenticationResponseParser}).
 */
@Deprecated
public final class HubAuthenticationRequest implements ServiceRequest
{
	private final String m_ServiceURL;
	private final String m_Username;
	private final String m_Password;

	/**
	 * @param sServiceURL - URL of the hub's SOAP service
	 * @param sUsername   - hub user name
	 * @param sPassword   - password of the user
	 */
	public HubAuthenticationRequest(String sServiceURL, String sUsername, String sPassword)
	{
		m_ServiceURL = sServiceURL;
		m_Username = sUsername;
		m_Password = sPassword;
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
					w.openElement( "UsernameToken" );
						w.writeElement( "Username", m_Username );
						w.writeElement( "Password", m_Password );
					w.closeElement( "UsernameToken" );
				w.closeElement( "Security" );
				w.setCurrentPrefix( "soapenv" );
			w.closeElement( "Header" );
			w.openElement( "Body" );
			w.setCurrentPrefix( "hub" );
			w.writeElement(
				"AuthenticateRequest",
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
		return "http://oracle.com/determinations/opahub/authenticate";
	}

	@Override
	public boolean logRequestOnError()
	{
		// the request holds the user's credentials
		return false;
	}

	@Override
	public ServiceHttpParams getHTTPParameters()
	{
		return ServiceHttpParams.fromSimpleURL( m_ServiceURL );
	}
}
