/*
 * Fetches end point metadata from a live web service connection and checks that such a connection
 * answers. Both methods build a request and send it through a new SOAPServiceRequestSender over
 * the shared SOAP context. They read the outcome from the parser the sender fills and from the
 * returned result.
 */
package com.oracle.determinations.hub.webservice;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.io.ConnectionStatusLogWriter;
import com.oracle.determinations.hub.io.DefaultConnectionStatusLogWriter;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.rightnow.service.MetaDataEndPointFactory;
import com.oracle.determinations.hub.service.SOAPContext;
import com.oracle.determinations.hub.service.SOAPServiceRequestSender;
import com.oracle.determinations.hub.service.SOAPServiceResult;
import com.oracle.determinations.util.xml.XMLObject;

/**
 * Builds the end point metadata of a web service connection by asking the connection for it
 * (get-metadata), and checks a connection with check-alive.
 */
public class WebServiceMetaDataFactory implements MetaDataEndPointFactory
{
  private final SOAPContext ctx;

  public WebServiceMetaDataFactory(SOAPContext ctx)
  {
    this.ctx = ctx;
  }

  @Override
  public boolean builds(DataServiceType type)
  {
    return DataServiceType.WEB_SERVICE == type;
  }

  @Override
  public XMLObject getEndPointXML(DataService dataService, String language, String projectApiVersion, String callingOpmVersion)
      throws DataServiceAccessException
  {
    // The third argument is false here, where the metadata-only factory passes true.
    GetMetaDataResponseParser parser = GetMetaDataRequestParserFactory.getParser(dataService.getName(), dataService.getVersion(), false,
        callingOpmVersion);
    // Uses the default maximum metadata timeout and the default status log writer, not one
    // supplied by the caller.
    SOAPServiceResult result = new SOAPServiceRequestSender(ctx).send(
        new GetMetaDataRequest(dataService, language, DEFAULT_MAX_METADATA_REQ_TIMEOUT), parser, true,
        DefaultConnectionStatusLogWriter.getInstance());
    if (!result.isSuccess())
    {
      throw new DataServiceAccessException("Could not get the metadata of connection " + dataService.getName() + ": "
          + result.getErrorMessage());
    }
    // Reached only after a successful send; the parser holds what the sender parsed from the
    // response.
    return parser.getXmlObject();
  }

  @Override
  public boolean checkService(DataService svc, ConnectionStatusLogWriter statusLogWriter, int verboseLevel)
      throws HubRuntimeException, DataServiceAccessException
  {
    if (svc == null)
    {
      throw new DataServiceAccessException("dataService cannot be null");
    }
    // Other connection types return false without sending anything.
    if (!builds(svc.getType()))
    {
      return false;
    }
    CheckAliveResponseParser parser = new CheckAliveResponseParser(svc);
    SOAPServiceResult result = new SOAPServiceRequestSender(ctx).send(new CheckAliveRequest(svc), parser, false, statusLogWriter);
    // The status log writer is optional. Without it, the failure shows only in the false return.
    if (!result.isSuccess() && statusLogWriter != null)
    {
      statusLogWriter.logFailure("CheckAliveFailed", result.getErrorMessage());
    }
    return result.isSuccess();
  }
}
