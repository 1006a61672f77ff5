/*
 * Builds the CheckAlive SOAP request for a data service, whose body is a single empty
 * check-alive-request element in the caller-given type prefix; it answers false to
 * logRequestOnError, where GetMetaDataRequest answers true.
 */
package com.oracle.determinations.hub.webservice;

import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

/**
 * Represents a Check Alive request to a webservice data connection.
 */
public class CheckAliveRequest extends WebServiceConnectorRequest
{
  private static final String SERVICE_NAME = "CheckAlive";
  
  
  public CheckAliveRequest(DataService service)
  {
    super(service, SERVICE_NAME);
  }


  @Override
  public boolean logRequestOnError()
  {
    return false;
  }


  @Override
  void writeSOAPBody(XMLStringBufferWriter xw, String typPrefix)
  {
    xw.writeElement(typPrefix + ":check-alive-request");
  }
}
