/*
 * Declares the contract for factories that, for data service types they accept, build a service's
 * endpoint metadata as XML and test whether it can be reached, with constants choosing how deep
 * that test goes.
 */
package com.oracle.determinations.hub.rightnow.service;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.io.ConnectionStatusLogWriter;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.util.xml.XMLObject;

public interface MetaDataEndPointFactory {
  /**
   * Fallback used when the configured metadata request timeout is zero or negative.
   */
  public static final int DEFAULT_MAX_METADATA_REQ_TIMEOUT = 120;
  /**
   * Levels for checkService's int argument: alive-only stops once the liveness request succeeds,
   * quick also fetches one class's metadata, full builds the whole endpoint.
   */
  public static final int SERVICE_ALIVE_ONLY                = 0;
  public static final int SERVICE_ACCESSIBLE_QUICK          = 1;
  public static final int SERVICE_ACCESSIBLE_FULL           = 2;

  /**
   * @return True if this metadata factory can build metadata for data services of the specified type, false otherwise.
   */
  public boolean builds(final DataServiceType type);


  public XMLObject getEndPointXML(final DataService dataService, final String language, final String projectApiVersion, final String callingOpmVersion) throws DataServiceAccessException;


  public boolean checkService(final DataService svc, final ConnectionStatusLogWriter statusLogWriter, final int verboseLevel) throws HubRuntimeException, DataServiceAccessException;
}
