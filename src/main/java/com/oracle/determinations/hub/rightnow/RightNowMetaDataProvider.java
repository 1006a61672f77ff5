/*
 * Builds a MetaDataEndPoint for one data service by requesting its metadata over SOAP and then
 * enriching the result. The Builder collects the settings, and the private constructor rejects a
 * null service or API version and swaps non-positive timeouts for defaults. getEndPoint(ctx) wraps
 * the SOAP context in a metadata strategy and an enumeration strategy and passes them to the
 * two-argument getEndPoint. That method transforms the metadata, adds the user type enumeration
 * list, populates enumerations and post-processes the endpoint, in that order. If the request or
 * any later step fails, it logs under code OPA-RN-4 and throws DataServiceAccessException.
 */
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

/**
 * Right Now metadata service
 *
 */
public class RightNowMetaDataProvider
{

    private final DataService service;
    private final String callingOpmReleaseVersion;
    private final APIVersion apiVersion;
    /**
     * Both timeouts are in seconds; they are passed to the strategies' withReadTimeoutSeconds.
     */
    private final int metadataReqTimeout; // timeout for metadata SOAP request
    private final int enumReqTimeout; // per soap request timeout for enumeration read
    /**
     * Passed unchanged to EnumerationRetriever.populateEnumerations. Unlike the timeouts, zero or
     * a negative value is not replaced by a default.
     */
    private final int maxEnumListSize; 

    private static final Logger viewableLogs = LogManager.getLogger("DataAdapterErrorLogger");
    
    /**
     * 30 * 60 gives 1800 seconds, which is used when no positive enumeration timeout is given.
     */
    private static final int DEFAULT_MAX_ENUM_REQ_TIMEOUT = 30 * 60; // in seconds 

    public static final String USER_ROLE_ANONYMOUS = "Anonymous";
    public static final String USER_ROLE_CONTACT = "Contact";
    public static final String USER_ROLE_ACCOUNT = "Account";

    /**
     * Numeric settings left unset stay 0. The constructor turns a 0 timeout into its default,
     * while a 0 maxEnumListSize is kept as is.
     */
    public static final class Builder {

        private DataService dataService;
        private String callingOpmReleaseVersion;
        private String apiVersionStr;
        private int metadataReqTimeout;
        private int enumReqTimeout;
        private int maxEnumListSize;

        private Builder() {
        }

        public RightNowMetaDataProvider.Builder withDataService(final DataService dataService) {
            this.dataService = dataService;
            return this;
        }

        public RightNowMetaDataProvider.Builder withCallingOpmReleaseVersion(final String callingOpmReleaseVersion) {
            this.callingOpmReleaseVersion = callingOpmReleaseVersion;
            return this;
        }

        public RightNowMetaDataProvider.Builder withApiVersion(final String apiVersionStr) {
            this.apiVersionStr = apiVersionStr;
            return this;
        }

        public Builder withMetadataReqTimeout(int metadataReqTimeout) {
            this.metadataReqTimeout = metadataReqTimeout;
            return this;
        }

        public Builder withEnumReqTimeout(int enumReqTimeout) {
            this.enumReqTimeout = enumReqTimeout;
            return this;
        }

        public Builder withMaxEnumListSize(int maxEnumListSize) {
            this.maxEnumListSize = maxEnumListSize;
            return this;
        }

        public RightNowMetaDataProvider build() {
            // The arguments follow the constructor's parameter order, where maxEnumListSize comes
            // before the two timeouts. This is not the order of the fields.
            return new RightNowMetaDataProvider(dataService, callingOpmReleaseVersion, apiVersionStr, 
                    maxEnumListSize, metadataReqTimeout, enumReqTimeout);
        }

    }

    public static RightNowMetaDataProvider.Builder builder() {
        return new RightNowMetaDataProvider.Builder();
    }

    private RightNowMetaDataProvider(final DataService service, final String callingOpmReleaseVersion, 
            final String apiVersionStr, final int maxEnumListSize, final int metadataReqTimeout, final int enumReqTimeout)
    {
        this.callingOpmReleaseVersion = callingOpmReleaseVersion;
        // A missing data service makes build() fail with NullPointerException.
        this.service = Objects.requireNonNull(service);
        // If APIVersion.fromString yields null for the given string, build() fails here with
        // NullPointerException.
        this.apiVersion = Objects.requireNonNull(APIVersion.fromString(apiVersionStr));
        // A non-positive metadata timeout becomes 120 seconds; for example, 0 becomes 120 and 45
        // stays 45.
        this.metadataReqTimeout = (metadataReqTimeout > 0) ? metadataReqTimeout : 120;
        this.enumReqTimeout = (enumReqTimeout > 0) ? enumReqTimeout : DEFAULT_MAX_ENUM_REQ_TIMEOUT;
        this.maxEnumListSize = maxEnumListSize;
    }

    /**
     * Get metadata for the Right Now web service
     * @return end point metadata
     * @throws DataServiceAccessException if the metadata cannot be retrieved or processed
     */

    public MetaDataEndPoint getEndPoint(final SOAPContext ctx) throws DataServiceAccessException
    {
        // New strategies are created on every call. The metadata request gets the metadata timeout
        // and API version; the enumeration strategy gets only the enumeration timeout, and
        // apiVersion reaches enumeration loading later through populateEnumerations.
        MetadataStrategy sms = SOAPMetadataStrategy.builder().withSOAPContext(ctx).withDataService(service)
                .withReadTimeoutSeconds(metadataReqTimeout).withAPIVersion(apiVersion).build();
        
        EnumerationStrategy enumerationStrategy = SOAPEnumerationStrategy.builder().withSOAPContext(ctx).
                withDataService(service).withReadTimeoutSeconds(enumReqTimeout).build();
        
        return getEndPoint(sms, enumerationStrategy);
     }

    /**
     * Taking the strategies as arguments lets callers supply implementations other than the SOAP
     * ones.
     */
    public MetaDataEndPoint getEndPoint(MetadataStrategy metadataStrategy, EnumerationStrategy enumerationStrategy)
            throws DataServiceAccessException {
        // getMetadata must run before getSuccessResult is read from the same strategy, because the
        // transform reads the outcome of this request.
        SOAPServiceResult result = metadataStrategy.getMetadata();
        
        if (result.isSuccess()) {
            try {
                // The following steps all modify the same endpoint in order. Post-processing runs
                // last, after the user type list and the populated enumerations are present.
                MetaDataEndPoint endPoint = RightNowMetadataUtils.transformRNModelIntoHubModel(metadataStrategy.getSuccessResult(),
                        service.getName(), callingOpmReleaseVersion, apiVersion);
                RightNowMetadataUtils.addUserTypeEnumList(endPoint);
                EnumerationRetriever.populateEnumerations(endPoint, enumerationStrategy, apiVersion, maxEnumListSize);
                RightNowMetadataUtils.postProcessRNEndPoint(endPoint);
                return endPoint;
            } catch (final Exception ex) {
                String errorMsg = RightNowMetaDataFactory.getConnectionExcMsg(service, ex.getMessage(), true);
                viewableLogs.error(LoggingUtil.getLoggableErrorMessage("OPA-RN-4", errorMsg));
                throw new DataServiceAccessException(errorMsg, ex);
            }
        } else {
            // When the request itself reports failure, only its error message is wrapped; there is
            // no underlying exception to attach as a cause.
            String errorMsg = RightNowMetaDataFactory.getConnectionExcMsg(service, result.getErrorMessage(), true);
            viewableLogs.error(LoggingUtil.getLoggableErrorMessage("OPA-RN-4", errorMsg));
            throw new DataServiceAccessException(errorMsg);

        }
    }
} // RightNowMetaDataProvider
