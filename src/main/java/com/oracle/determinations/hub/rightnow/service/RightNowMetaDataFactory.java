package com.oracle.determinations.hub.rightnow.service;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.io.ConnectionStatusLogWriter;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.ServiceCloudConfig;
import com.oracle.determinations.hub.rightnow.APIVersion;
import com.oracle.determinations.hub.rightnow.RightNowMetaDataProvider;
import com.oracle.determinations.hub.runtime.LoggingUtil;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.SOAPContext;
import com.oracle.determinations.hub.service.SOAPServiceRequestSender;
import com.oracle.determinations.hub.service.SOAPServiceResult;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.ServiceRequest;
import com.oracle.determinations.hub.service.ServiceResponseParser;
import com.oracle.determinations.util.xml.XMLObject;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Creates RightNow MetaData. */
public final class RightNowMetaDataFactory implements MetaDataEndPointFactory {
  public static final String APP_NAME = "OPA Hub";
  private final SOAPContext ctx;
  /**
   * Only the failed quick metadata check writes here, before throwing.
   */
  private static final Logger viewableLogs = LogManager.getLogger("DataAdapterErrorLogger");

  public RightNowMetaDataFactory(final SOAPContext ctx) {
    this.ctx = Objects.requireNonNull(ctx);
  }

  /**
   * @return True if this metadata factory can build metadata for data services of the specified type, false otherwise.
   */
  @Override
  public boolean builds(final DataServiceType type) {
    return type == DataServiceType.RIGHT_NOW;
  }

  /**
   * @param dataService The data service for which to get metadata.
   * @param language Not used by this implementation.
   */
  @Override
  public XMLObject getEndPointXML(final DataService dataService, final String language, final String projectApiVersion, final String callingOpmVersion) throws DataServiceAccessException {
    try {
      // Checked before the config lookup, so a wrong type fails without touching config storage.
      if (!dataService.isRightNowType()) {
        throw new DataServiceAccessException("Wrong data service type, expected RightNow");
      }

      final ConfigPropertyService configService = ServiceLocator.getInstance().getConfigPropertyService();
      final ServiceCloudConfig config = configService.getOSvCParameters();

      return getEndPointXML(dataService, config, projectApiVersion, callingOpmVersion);
    }
    catch (HubStorageException ex) {
      throw new DataServiceAccessException(ex.getMessage(), ex);
    }
    catch (RuntimeException ex) {
      throw new DataServiceAccessException("Error building data model", ex);
    }
  }

  /**
   * Takes the config directly, so it can run without the ServiceLocator lookup.
   */
  public XMLObject getEndPointXML(final DataService dataService, final ServiceCloudConfig config, final String projectApiVersion, final String callingOpmVersion) throws DataServiceAccessException {
    try {
      // Repeated here because this overload is public and can be called on its own.
      if (!dataService.isRightNowType()) {
        throw new DataServiceAccessException("Wrong data service type, expected RightNow");
      }

      final String apiVersion = config.getOSvC_ConnectApiVersionString();
      final int metadataReqTimeout = config.getOSvC_MetadataRequestTimeout();
      // The enum timeout and list size go through unchecked; only the metadata timeout gets a
      // fallback.
      final int enumReqTimeout = config.getOSvC_EnumValuesRequestTimeout();
      final int maxEnumListSize = config.getOSvC_MaxEnumListLength();

      // The configured API version is only used if it is "v1_4". Otherwise, whatever the project requires is used.
      final String finalApiVersion = "v1_4".equals(apiVersion) ? apiVersion : projectApiVersion;

      // If config has an invalid value set, use default.
      final int finalMetadataReqTimeout = metadataReqTimeout > 0
        ? metadataReqTimeout
        : DEFAULT_MAX_METADATA_REQ_TIMEOUT;

      return RightNowMetaDataProvider.builder()
        .withDataService(dataService)
        .withCallingOpmReleaseVersion(callingOpmVersion)
        .withApiVersion(finalApiVersion)
        .withMetadataReqTimeout(finalMetadataReqTimeout)
        .withEnumReqTimeout(enumReqTimeout)
        .withMaxEnumListSize(maxEnumListSize)
        .build().getEndPoint(ctx);
    }
    catch (DataServiceAccessException ex) {
      throw ex;
    }
    catch (RuntimeException ex) {
      throw new DataServiceAccessException("Error building data model", ex);
    }
  }

  /** @see #checkService(DataService, ConnectionStatusLogWriter, int, String) */
  @Override
  public boolean checkService(final DataService dataService, final ConnectionStatusLogWriter statusLogWriter, final int serviceFlag) throws HubRuntimeException, DataServiceAccessException {
    String apiVersion;

    try {
      final ConfigPropertyService configService = ServiceLocator.getInstance().getConfigPropertyService();

      // Passed on as the project version. The full check feeds it to getEndPointXML, which again
      // prefers the config value only when it is "v1_4".
      apiVersion = configService.getOSvC_ConnectApiVersionString();
    }
    catch (HubStorageException ex) {
      throw new DataServiceAccessException("Could not determine required API version", ex);
    }

    return checkService(dataService, statusLogWriter, serviceFlag, apiVersion);
  }

  /**
   * Check the RightNow web service.
   * Returns false if the service is not a RightNow service, the check request fails, or the service has no password
   * (when more than a liveness check is requested). Throws if the metadata download fails.
   *
   * @param dataService datasource for which to check web service.
   * @param statusLogWriter connection test status log
   * @param serviceFlag Controls what level of service access to check.
   * @param apiVersion API version string, used for the metadata requests when serviceFlag is not SERVICE_ALIVE_ONLY.
   */
  public boolean checkService(final DataService dataService, final ConnectionStatusLogWriter statusLogWriter, final int serviceFlag, final String apiVersion) throws HubRuntimeException, DataServiceAccessException {
    if (dataService == null) {
      throw new DataServiceAccessException("service cannot be null");
    }

    // Unlike getEndPointXML, a wrong type gives false rather than an exception.
    if (!dataService.isRightNowType()) {
      return false;
    }

    if (dataService.getName() == null) {
      throw new DataServiceAccessException("service name cannot be null");
    }

    if (dataService.getUrl() == null) {
      throw new DataServiceAccessException("service url cannot be null");
    }

    final ServiceRequest checkRequest = new WebServiceCheckRequest(dataService);
    final SOAPServiceRequestSender sender = new SOAPServiceRequestSender(ctx);
    // The check request also parses its own response, hence the cast.
    final SOAPServiceResult result = sender.send(checkRequest, (ServiceResponseParser)checkRequest, false, statusLogWriter);

    if (!result.isSuccess()) {
      return false;
    }

    // 0 is SERVICE_ALIVE_ONLY, so only the liveness request is made.
    if (serviceFlag == SERVICE_ALIVE_ONLY) {
      return true;
    }

    // Without a password, every level above liveness returns false.
    if (dataService.hasServicePassword()) {
      // Any flag other than 0 and SERVICE_ACCESSIBLE_FULL, unknown values included, takes the
      // quick path.
      if (serviceFlag == SERVICE_ACCESSIBLE_FULL) {
        // The XML is discarded; only an exception marks failure. The language is ignored, and
        // config is read again through ServiceLocator.
        getEndPointXML(dataService, "", apiVersion, null);
      }
      else {
        // Quick check: download metadata for the Contact class only and fail if that does not succeed.
        final GetMetaDataForClassRequest request = new GetMetaDataForClassRequest(APP_NAME, dataService, APIVersion.fromString(apiVersion), "Contact");
        final SOAPServiceResult result1 = sender.send(request, request, true, statusLogWriter);

        if (!result1.isSuccess()) {
          viewableLogs.error(LoggingUtil.getLoggableErrorMessage("OPA-RN-4", getConnectionExcMsg(dataService, result1.getErrorMessage(), false)));
          throw new DataServiceAccessException(result1.getErrorMessage());
        }
      }

      return true;
    }

    return false;
  }

  public static String getConnectionExcMsg(final DataService connection, final String errMsg, final boolean fromOperation) {
    final StringBuilder b = new StringBuilder();

    // For example, fromOperation false gives "Error for Connection 'X' (url):\n" followed by
    // errMsg.
    b.append(fromOperation ? "Error downloading metadata from " : "Error for ").append("Connection '").append(connection.getName()).append("' (").append(connection.getUrl()).append("):\n").append(errMsg);
    return b.toString();
  }
}
