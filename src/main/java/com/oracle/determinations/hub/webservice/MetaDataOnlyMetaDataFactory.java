/*
 * Produces end point metadata for metadata-only connections by parsing the get-metadata response
 * text stored on the connection instead of calling a service. A parser for the connection's
 * version is chosen, fed the stored text, and then asked for the resulting XMLObject. Checking
 * such a connection makes no request.
 */
package com.oracle.determinations.hub.webservice;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.io.ConnectionStatusLogWriter;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.rightnow.service.MetaDataEndPointFactory;
import com.oracle.determinations.util.xml.XMLObject;
import com.oracle.determinations.util.xml.XMLWalker;

/**
 * Builds the end point metadata of a metadata-only connection from the get-metadata response
 * stored with the connection; there is no service to ask, so a check always passes.
 */
public class MetaDataOnlyMetaDataFactory implements MetaDataEndPointFactory
{
  @Override
  public boolean builds(DataServiceType type)
  {
    return DataServiceType.METADATA_ONLY_SERVICE == type;
  }

  @Override
  public XMLObject getEndPointXML(DataService dataService, String language, String projectApiVersion, String callingOpmVersion)
      throws DataServiceAccessException
  {
    String metadata = dataService.getMetadata();
    // Null, empty or whitespace-only metadata fails before any parser is chosen.
    if (metadata == null || metadata.trim().isEmpty())
    {
      throw new DataServiceAccessException("Connection " + dataService.getName() + " has no metadata");
    }
    GetMetaDataResponseParser parser = GetMetaDataRequestParserFactory.getParser(dataService.getName(), dataService.getVersion(), true,
        callingOpmVersion);
    // try-with-resources closes the walker even when parsing fails. Runtime failures from parsing
    // or closing are rewrapped with the connection name.
    try (XMLWalker xr = XMLWalker.parse(metadata))
    {
      parser.parseMetadataContent(xr);
    }
    catch (RuntimeException e)
    {
      throw new DataServiceAccessException("The metadata of connection " + dataService.getName() + " cannot be read", e);
    }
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
    // Only null is rejected; otherwise the result is just whether the type is metadata-only.
    return builds(svc.getType());
  }
}
