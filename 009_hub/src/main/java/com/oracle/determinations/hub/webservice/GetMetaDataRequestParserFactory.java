/*
 * Chooses which GetMetaData response parser to build from the data service's declared version and
 * passes both the service and the calling OPM version to that parser's constructor. Versions
 * 12.2.9 and 12.2.13 share one parser, while 12.2.5, 12.2.2 and 12.2 each get their own.
 */
package com.oracle.determinations.hub.webservice;

import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.WebDataServiceVersion;

public class GetMetaDataRequestParserFactory
{
  public static GetMetaDataResponseParser getParser(DataService service, String callingOpmVersion)
  {
    GetMetaDataResponseParser responseParser;
    if (WebDataServiceVersion.VERSION_12_2_9.equals(service.getVersion())
        || WebDataServiceVersion.VERSION_12_2_13.equals(service.getVersion()))
    {
      responseParser = new GetMetaDataResponseParser1229(service, callingOpmVersion);
    }
    else if (WebDataServiceVersion.VERSION_12_2_5.equals(service.getVersion()))
    {
      responseParser = new GetMetaDataResponseParser1225(service, callingOpmVersion);
    }
    else if (WebDataServiceVersion.VERSION_12_2_2.equals(service.getVersion()))
    {
      responseParser = new GetMetaDataResponseParser1222(service, callingOpmVersion);
    }
    else if (WebDataServiceVersion.VERSION_12_2.equals(service.getVersion()))
    {
      responseParser = new GetMetaDataResponseParser122(service, callingOpmVersion);
    }
    else
    {
      // Every version not matched above, 12.0 included, falls through to the 120 parser.
      responseParser = new GetMetaDataResponseParser120(service, callingOpmVersion);
    }

    return responseParser;
  }
}
