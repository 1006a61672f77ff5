/*
 * Builds the SOAP envelope shared by web service connection requests and leaves the body element
 * to each subclass through writeSOAPBody. The envelope binds soapenv, and binds the typ prefix to
 * the connection version's namespace. It adds a WS-Security username token header when the
 * connection uses WSS for all calls and has a service user. HTTP settings come from the
 * connection, with an optional read timeout.
 */
package com.oracle.determinations.hub.webservice;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.service.ServiceHttpParams;
import com.oracle.determinations.hub.service.ServiceRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

/**
 * A SOAP request to a web service connection (data service): the envelope in the namespace of
 * the connection's version, with a WS-Security user name token when the connection uses WSS for
 * all requests, and the body of the subclass.
 */
public abstract class WebServiceConnectorRequest implements ServiceRequest
{
  private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
  private static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
  private static final String TYPES_PREFIX = "typ";

  protected final DataService m_Service;
  private final String serviceName;
  private final int timeoutSeconds;

  protected WebServiceConnectorRequest(DataService service, String serviceName)
  {
    // A timeout of 0 keeps the read timeout that the connection itself supplies.
    this(service, serviceName, 0);
  }

  protected WebServiceConnectorRequest(DataService service, String serviceName, int timeoutSeconds)
  {
    this.m_Service = service;
    this.serviceName = serviceName;
    this.timeoutSeconds = timeoutSeconds;
  }

  /** Writes the request element of the body, in the version's namespace (prefix typPrefix). */
  abstract void writeSOAPBody(XMLStringBufferWriter xw, String typPrefix);

  @Override
  public String getServiceName()
  {
    return serviceName;
  }

  @Override
  public String getRequest()
  {
    XMLStringBufferWriter xw = new XMLStringBufferWriter();
    xw.openElement("soapenv:Envelope",
        new String[] { "xmlns:soapenv", "xmlns:" + TYPES_PREFIX },
        new String[] { SOAP_NS, m_Service.getVersion().getNamespace() });
    // Both conditions are needed: a connection set to ALL but with no service user gets no header
    // at all.
    if (WSSecurityUseType.ALL.equals(m_Service.getWssUseType()) && m_Service.getServiceUser() != null)
    {
      String password;
      try
      {
        password = m_Service.getDecodedServicePassword();
      }
      catch (HubRuntimeException e)
      {
        // Rewrapped so the failure names the connection whose password could not be decoded.
        throw new HubRuntimeException("Could not decode the password of connection " + m_Service.getName(), e);
      }
      xw.openElement("soapenv:Header");
      xw.openElement("wsse:Security", new String[] { "xmlns:wsse" }, new String[] { WSSE_NS });
      xw.openElement("wsse:UsernameToken");
      xw.writeElement("wsse:Username", m_Service.getServiceUser());
      // A null decoded password is written as an empty Password element rather than omitted.
      xw.writeElement("wsse:Password", password == null ? "" : password);
      xw.closeElement("wsse:UsernameToken");
      xw.closeElement("wsse:Security");
      xw.closeElement("soapenv:Header");
    }
    xw.openElement("soapenv:Body");
    // The subclass must write its element with the given prefix, which is declared on the Envelope
    // above.
    writeSOAPBody(xw, TYPES_PREFIX);
    xw.closeElement("soapenv:Body");
    xw.closeElement("soapenv:Envelope");
    return xw.getContents();
  }

  @Override
  public ServiceHttpParams getHTTPParameters()
  {
    ServiceHttpParams.ServiceHttpBuilder builder = ServiceHttpParams.builder().fromDataService(m_Service);
    // Only a positive value overrides; zero or a negative value leaves the timeout the builder
    // took from the data service.
    if (timeoutSeconds > 0)
    {
      builder.withReadTimeoutSeconds(timeoutSeconds);
    }
    return builder.build();
  }
}
