/*
 * Builds the GetMetadata SOAP request for a data service, using the timeout passed in and carrying
 * the requested language for every service version except 12.0.
 */
package com.oracle.determinations.hub.webservice;

import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.hub.service.ServiceRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

/**
 * Represents a Get Metadata request to a webservice data connection.
 */
public class GetMetaDataRequest extends WebServiceConnectorRequest implements ServiceRequest
{
  private static final String SERVICE_NAME = "GetMetadata";
  
  private final String m_Language;

  public GetMetaDataRequest(DataService service, String language, int metadataReqTimeout)
  {
    super(service, SERVICE_NAME, metadataReqTimeout);
    m_Language = language;
  }

  @Override
  public boolean logRequestOnError()
  {
    return true;
  }

  @Override
  void writeSOAPBody(XMLStringBufferWriter xw, String typPrefix)
  {
    // Identity check on the version constant: a 12.0 service gets a bare get-metadata-request
    // element, while any other version gets a language attribute, e.g. language="en" for
    // m_Language "en".
    if (this.m_Service.getVersion() == WebDataServiceVersion.VERSION_12_0)
    {
      xw.writeElement(typPrefix + ":get-metadata-request");
    }
    else
    {
      xw.writeElement(typPrefix + ":get-metadata-request", 
          new String[] {"language"}, 
          new String[] {m_Language});
    }
  }
}
