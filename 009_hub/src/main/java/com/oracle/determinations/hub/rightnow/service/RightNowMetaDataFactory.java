package com.oracle.determinations.hub.rightnow.service;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.ServiceCloudConfig;
import com.oracle.determinations.hub.rightnow.APIVersion;
import com.oracle.determinations.hub.rightnow.MetaDataEndPoint;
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

/**
 * The <code>RightNowMetaDataFactory</code> is responsible for building a model of the RightNow service by querying each data service end point exposed by the solution via web services.
 */
public final class RightNowMetaDataFactory implements MetaDataEndPointFactory {

	/**
	 * Connection failures go to this named logger under code OPA-RN-4, separate from the class
	 * logger.
	 */
	private static final Logger viewableLogs = LogManager.getLogger("DataAdapterErrorLogger");

	public static final String APP_NAME = "OPA Hub";

	/**
	 * Fails at construction on a null context rather than at the first SOAP send.
	 */
	public RightNowMetaDataFactory(final SOAPContext ctx) {
		this.ctx = Objects.requireNonNull(ctx);
	}

	@Override
	public boolean builds(final DataServiceType dataServiceType) {
		// A null type gives false.
		return (dataServiceType == DataServiceType.RIGHT_NOW);
	}

	public MetaDataEndPoint getEndPointModel(final DataService service, final String apiVersion, final String callingOpmVersion) throws DataServiceAccessException {
		throw new UnsupportedOperationException("not supported");
	}

	@Override
	public XMLObject getEndPointXML(final DataService service, final String language, final String projectApiVersion, final String callingOpmVersion)
			throws DataServiceAccessException {
		// A null service fails at isRightNowType and is reported as "Error building data model".
		// Config storage errors keep their own message.
		try {
			if (!service.isRightNowType()) {
				throw new DataServiceAccessException("Wrong data service type, expected RightNow");
			}
			final ConfigPropertyService configService = ServiceLocator.getInstance().getConfigPropertyService();
			final ServiceCloudConfig config = configService.getOSvCParameters();
			return getEndPointXML(service, config, projectApiVersion, callingOpmVersion);
		} catch (final HubStorageException ex) {
			throw new DataServiceAccessException(ex.getMessage(), ex);
		} catch (final RuntimeException ex) {
			throw new DataServiceAccessException("Error building data model", ex);
		}
	}

	public XMLObject getEndPointXML(final DataService service, final ServiceCloudConfig config, final String projectApiVersion, final String callingOpmVersion)
			throws DataServiceAccessException {
		try {
			if (!service.isRightNowType()) {
				throw new DataServiceAccessException("Wrong data service type, expected RightNow");
			}
			String apiVersion = config.getOSvC_ConnectApiVersionString();
			int metadataReqTimeout = config.getOSvC_MetadataRequestTimeout();
			final int enumReqTimeout = config.getOSvC_EnumValuesRequestTimeout();
			final int maxEnumListSize = config.getOSvC_MaxEnumListLength();
			// Only a configured "v1_4" is honoured. Any other value, including null, is replaced
			// by the project's API version.
			if (!"v1_4".equals(apiVersion)) {
				apiVersion = projectApiVersion;
			}
			if (metadataReqTimeout <= 0) {
				metadataReqTimeout = DEFAULT_MAX_METADATA_REQ_TIMEOUT;	// fall back to the default if a bad value is stored in config
			}
			RightNowMetaDataProvider rnMetadataProvider = RightNowMetaDataProvider.builder().withDataService(service).withCallingOpmVersion(callingOpmVersion)
					.withApiVersion(apiVersion).withMetadataReqTimeout(metadataReqTimeout).withEnumReqTimeout(enumReqTimeout).withMaxEnumListSize(maxEnumListSize).build();
			return rnMetadataProvider.getEndPoint(ctx);
		} catch (final RuntimeException ex) {
			throw new DataServiceAccessException("Error building data model", ex);
		}
	}

	@Override
	public String getMetadataResponse(final DataService service, final String language) throws DataServiceAccessException {
		throw new DataServiceAccessException("Unsupported operation");
	}

	/**
	 * Checks the service liveness and if enabled checks the service metadata availability.
	 * 
	 * @param dataService: the service to use to connect to the RN site
	 * @param serviceStatus: the test type to run
	 * 
	 * @throws DataServiceAccessException
	 *             if service cannot be found, if a name was not set on the model or if a url was not set on the model.
	 * @throws HubRuntimeException
	 *             - e.g. if an error occurs assigning a password
	 */
	@Override
	public boolean checkService(final DataService dataService, final int serviceStatus) throws HubRuntimeException, DataServiceAccessException {
		String apiVersion;
		try {
			apiVersion = ServiceLocator.getInstance().getConfigPropertyService().getOSvC_ConnectApiVersionString();
		} catch (final HubStorageException ex) {
			throw new DataServiceAccessException("Could not determine required API version", ex);
		}
		return checkService(dataService, serviceStatus, apiVersion);
	}

	/**
	 * Outcomes: a null service, name or url throws. A non-RightNow service gives false. A failed
	 * liveness request is logged and gives false rather than throwing.
	 */
	public boolean checkService(DataService dataService, int serviceStatus, String apiVersion) throws HubRuntimeException, DataServiceAccessException {

		if (dataService == null) {
			throw new DataServiceAccessException("service cannot be null");
		}

		if (!dataService.isRightNowType()) {
			// not a RightNow service but that's ok
			return false;
		}

		if (dataService.getName() == null) {
			throw new DataServiceAccessException("service name cannot be null");
		}
		if (dataService.getUrl() == null) {
			throw new DataServiceAccessException("service url cannot be null");
		}

		ServiceRequest checkRequest = new WebServiceCheckRequest(dataService);

		SOAPServiceRequestSender sender = new SOAPServiceRequestSender(ctx);
		// The request is also its own response parser. This cast holds only while
		// WebServiceCheckRequest implements ServiceResponseParser.
		final SOAPServiceResult result = sender.send(checkRequest, (ServiceResponseParser) checkRequest, false);
		if (!result.isSuccess()) {
			viewableLogs.error(LoggingUtil.getLoggableErrorMessage("OPA-RN-4", getConnectionExcMsg(dataService, result.getErrorMessage(), false)));
			return false;
		}

		// already at this point in function so the service is liveness checked and accessible
		if (serviceStatus == MetaDataEndPointFactory.SERVICE_ALIVE_ONLY) {
			// already established to exist so don't do anything else
			return true;
		}

		// else fall through to determine if the service grants access to valid hierarchical metadata
		if (dataService.hasServicePassword()) {
			// Any failure while building the model surfaces as DataServiceAccessException.
			// Reaching the next line means the build succeeded.
			if (serviceStatus == SERVICE_ACCESSIBLE_FULL) {
				getEndPointXML(dataService, "", apiVersion, null);
			} else {
				// Contact is the single class probed. A failure here is logged and thrown, unlike
				// the liveness failure above, which returns false.
				final GetMetaDataForClassRequest request = new GetMetaDataForClassRequest(APP_NAME, dataService, APIVersion.fromString(apiVersion),
						"Contact");

				final SOAPServiceResult metadataResult = sender.send(request, request, true);
				if (metadataResult.isSuccess()) {
					return true;
				}
				viewableLogs.error(LoggingUtil.getLoggableErrorMessage("OPA-RN-4", getConnectionExcMsg(dataService, metadataResult.getErrorMessage(), false)));
				throw new DataServiceAccessException(metadataResult.getErrorMessage());
			}
			return true;
		}
		// Without a service password no metadata check is attempted. The result is false even
		// though the service answered the liveness request.
		return false;
	}

	/**
	 * Example: name "A", url "u", exMsg "timeout" and gettingMetaData false give "Error for
	 * Connection 'A' (u):\ntimeout". A null name or url prints as "null".
	 */
	public static String getConnectionExcMsg(DataService dataService, String exMsg, boolean gettingMetaData) {
		StringBuilder exMessage = new StringBuilder((gettingMetaData ? "Error downloading metadata from " : "Error for "));
		exMessage.append("Connection '" + dataService.getName() + "' ("
				+ dataService.getUrl() + ")");
		exMessage.append(":\n" + exMsg);

		return exMessage.toString();
	}

	private final SOAPContext ctx;
}
