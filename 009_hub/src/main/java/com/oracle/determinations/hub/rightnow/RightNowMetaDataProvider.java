package com.oracle.determinations.hub.rightnow;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.rightnow.service.EnumerationRetriever;
import com.oracle.determinations.hub.rightnow.service.EnumerationStrategy;
import com.oracle.determinations.hub.rightnow.service.MetadataStrategy;
import com.oracle.determinations.hub.rightnow.service.RightNowMetaDataFactory;
import com.oracle.determinations.hub.rightnow.service.SOAPEnumerationStrategy;
import com.oracle.determinations.hub.rightnow.service.SOAPMetadataStrategy;
import com.oracle.determinations.hub.runtime.LoggingUtil;
import com.oracle.determinations.hub.service.SOAPContext;
import com.oracle.determinations.hub.service.SOAPServiceResult;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RightNowMetaDataProvider
{
    private final DataService service;
    private final String callingOpmVersion;
    private final APIVersion apiVersion;
    private final int metadataReqTimeout;
    private final int enumReqTimeout;
    private final int maxEnumListSize;

    private static final Logger viewableLogs = LogManager.getLogger("DataAdapterErrorLogger");
    /**
     * 1800 seconds is 30 minutes. The metadata call falls back to 120 seconds instead.
     */
    private static final int DEFAULT_MAX_ENUM_REQ_TIMEOUT = 1800;  // Values are in seconds

    public static final String
            USER_ROLE_ANONYMOUS = "Anonymous",
            USER_ROLE_CONTACT = "Contact",
            USER_ROLE_ACCOUNT = "Account";

    /**
     * @return Builder instance to construct a {@link RightNowMetaDataProvider}
     */
    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Rejects a null service and a null result from APIVersion.fromString with
     * NullPointerException. A timeout of zero or less falls back to the default. maxEnumListSize
     * and callingOpmVersion are stored unchecked.
     */
    private RightNowMetaDataProvider(DataService service,
                                     String callingOpmVersion,
                                     String apiVersion,
                                     int maxEnumListSize,
                                     int metadataReqTimeout,
                                     int enumReqTimeout)
    {
        this.callingOpmVersion = callingOpmVersion;
        this.service = Objects.requireNonNull(service);
        this.apiVersion = Objects.requireNonNull(APIVersion.fromString(apiVersion));
        this.metadataReqTimeout = metadataReqTimeout > 0 ? metadataReqTimeout : 120;
        this.enumReqTimeout = enumReqTimeout > 0 ? enumReqTimeout : DEFAULT_MAX_ENUM_REQ_TIMEOUT;
        this.maxEnumListSize = maxEnumListSize;
    }

    /**
     * Get the Metadata End Point Object model for the rightnow service. It makes 2 WSDL Calls:
     *
     * <ol>
     *     <li>Rightnow describe untargeted metadata call to fetch the rightnow instance metadata.</li>
     *     <li>Rightnow query call to fetch the enumerated lists for metadata field items</li>
     * </ol>
     *
     * @param ctx            - Rightnow Soap Call Context
     * @return               - {@link MetaDataEndPoint}
     * @throws DataServiceAccessException if it cannot get the connection
     *                                    with the rightnow instance or if it
     *                                    encounters some exceptions while transforming
     *                                    Rightnow WSDL Object Model to {@link MetaDataEndPoint}
     */
    public MetaDataEndPoint getEndPoint(SOAPContext ctx)
            throws DataServiceAccessException
    {

        // Metadata and enumeration calls use separate strategies, each with its own read timeout;
        // only the metadata call is given the API version.
        MetadataStrategy sms = SOAPMetadataStrategy.builder()
                .withSOAPContext(ctx)
                .withDataService(service)
                .withReadTimeoutSeconds(metadataReqTimeout)
                .withAPIVersion(apiVersion)
                .build();

        EnumerationStrategy enumerationStrategy = SOAPEnumerationStrategy.builder()
                .withSOAPContext(ctx)
                .withDataService(service)
                .withReadTimeoutSeconds(enumReqTimeout)
                .build();
        return getEndPoint(sms, enumerationStrategy);
    }

    /**
     * Get the Metadata End Point Object model for the rightnow service. This variant accepts
     * strategies for both metadata and enumeration retrieval.
     *
     * @param metadataStrategy Metadata retrieval strategy
     * @param enumerationStrategy Enumerations retrieval strategy
     * @return               {@link MetaDataEndPoint}
     * @throws DataServiceAccessException if it cannot query for metadata or encounters some exceptions while transforming
     *                                    Rightnow WSDL Object Model to {@link MetaDataEndPoint}
     */
    public MetaDataEndPoint getEndPoint(MetadataStrategy metadataStrategy, EnumerationStrategy enumerationStrategy)
            throws DataServiceAccessException
    {
        // getSuccessResult is read only after isSuccess is true.
        SOAPServiceResult result = metadataStrategy.getMetadata();

        if (result.isSuccess())
        {
            try
            {
                MetaDataEndPoint endPoint = RightNowMetadataUtils.transformRNModelIntoHubModel(
                        metadataStrategy.getSuccessResult(),
                        service.getName(),
                        callingOpmVersion,
                        apiVersion);

                // The transformed endPoint is then passed through user-type list addition,
                // enumeration population and post-processing, in that order, before it is
                // returned.
                RightNowMetadataUtils.addUserTypeEnumList(endPoint);
                // Ask Rightnow for the enumerated list values and iterate through
                // the rightnow metaDataEndPoint object and map the enumerated lists
                // with the enumerated list id to the enumerated list values
                EnumerationRetriever.populateEnumerations(endPoint, enumerationStrategy, apiVersion, maxEnumListSize);
                RightNowMetadataUtils.postProcessRNEndPoint(endPoint);

                return endPoint;
            }
            catch (Exception ex)
            {
                String errorMsg = RightNowMetaDataFactory.getConnectionExcMsg(service, ex.getMessage(), true);
                viewableLogs.error(LoggingUtil.getLoggableErrorMessage("OPA-RN-4", errorMsg));
                throw new DataServiceAccessException(errorMsg, ex);
            }
        }
        else
        {
            // A failed metadata call is logged under the same code, but the exception carries only
            // the result's error message and no cause.
            String errorMsg = RightNowMetaDataFactory.getConnectionExcMsg(service, result.getErrorMessage(), true);
            viewableLogs.error(LoggingUtil.getLoggableErrorMessage("OPA-RN-4", errorMsg));
            throw new DataServiceAccessException(errorMsg);
        }
    }

    /**
     * Unset int options stay 0, which the constructor turns into the default timeouts, while
     * maxEnumListSize stays 0. Missing service or API version only fails when build runs the
     * constructor.
     */
    public static final class Builder
    {
        private DataService dataService;
        private String callingOpmVersion;
        private String apiVersionStr;
        private int metadataReqTimeout;
        private int enumReqTimeout;
        private int maxEnumListSize;

        private Builder()
        {
            // Private constructor
        }

        public Builder withDataService(DataService dataService)
        {
            this.dataService = dataService;
            return this;
        }

        public Builder withCallingOpmVersion(String callingOpmVersion)
        {
            this.callingOpmVersion = callingOpmVersion;
            return this;
        }

        public Builder withApiVersion(String apiVersion)
        {
            this.apiVersionStr = apiVersion;
            return this;
        }

        public Builder withMetadataReqTimeout(int metadataReqTimeout)
        {
            this.metadataReqTimeout = metadataReqTimeout;
            return this;
        }

        public Builder withEnumReqTimeout(int enumReqTimeout)
        {
            this.enumReqTimeout = enumReqTimeout;
            return this;
        }

        public Builder withMaxEnumListSize(int maxEnumListSize)
        {
            this.maxEnumListSize = maxEnumListSize;
            return this;
        }

        public RightNowMetaDataProvider build()
        {
            return new RightNowMetaDataProvider(dataService, callingOpmVersion, apiVersionStr,
                                                maxEnumListSize, metadataReqTimeout, enumReqTimeout);
        }
    }
}
