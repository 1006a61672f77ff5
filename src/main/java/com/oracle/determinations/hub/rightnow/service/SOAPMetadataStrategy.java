/*
 * Fetches metadata over SOAP by building one GetMetaDataRequest from the data service, API version
 * and read timeout, then sending it through a SOAPServiceRequestSender tied to the given context.
 * The same request object is passed to the sender in two argument positions and is later returned
 * as the class mapper, so getSuccessResult reflects whatever state getMetadata leaves in it.
 * Instances can only be made through the builder.
 */
package com.oracle.determinations.hub.rightnow.service;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.io.DefaultConnectionStatusLogWriter;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.rightnow.APIVersion;
import com.oracle.determinations.hub.rightnow.MetaDataClassMapper;
import com.oracle.determinations.hub.service.SOAPContext;
import com.oracle.determinations.hub.service.SOAPServiceRequestSender;
import com.oracle.determinations.hub.service.SOAPServiceResult;

/**
 * This particular implementation uses SOAP commands to retrieve metadata,
 */
public final class SOAPMetadataStrategy implements MetadataStrategy {
    /**
     * Serves as both the outgoing request and the MetaDataClassMapper exposed afterwards; it is
     * created once per strategy, so every getMetadata call reuses the same instance.
     */
    private final GetMetaDataRequest getMetadataRequestResponse;
    private final SOAPServiceRequestSender sender;

    /**
     * Any DataServiceAccessException raised while building the request reaches the caller of
     * Builder.build.
     */
    private SOAPMetadataStrategy(DataService dataService, APIVersion apiVersion, int metadataRequestTimeout, SOAPContext ctx) throws DataServiceAccessException {
        this.getMetadataRequestResponse = new GetMetaDataRequest(dataService, apiVersion, metadataRequestTimeout);
        this.sender = new SOAPServiceRequestSender(ctx);   
    }
    
    @Override
    public SOAPServiceResult getMetadata() {
        // Send status goes to the shared default connection status log writer.
        SOAPServiceResult result = sender.send(getMetadataRequestResponse,
                                             getMetadataRequestResponse,
                                             true,
                                             DefaultConnectionStatusLogWriter.getInstance());
        return result;
    }
    
    @Override
    public MetaDataClassMapper getSuccessResult() {
        // Returns the same object handed to send, so read it after getMetadata.
        return getMetadataRequestResponse;
    }
    
    /**
     * Builds this metadata strategy
     * @return Builder for building a new instance of this strategy
     */
    public static Builder builder() {
        return new Builder();
    }
    
    

    /**
     * Instance of the builder
     **/
    public static final class Builder {
        private DataService dataService;
        private APIVersion apiVersion;
        private int readTimeoutSeconds;
        private SOAPContext ctx;
        
        private Builder() { }
        
        public Builder withDataService(DataService dataService) {
            this.dataService = dataService;
            return this;
        }

        public Builder withAPIVersion(APIVersion apiVersion) {
            this.apiVersion = apiVersion;
            return this;
        }

        public Builder withReadTimeoutSeconds(int readTimeoutSeconds) {
            this.readTimeoutSeconds = readTimeoutSeconds;
            return this;
        }
        
        public Builder withSOAPContext(SOAPContext ctx) {
            this.ctx = ctx;
            return this;
        }
        
        /**
         * No field is checked here: unset references arrive as null and an unset timeout as 0.
         */
        public SOAPMetadataStrategy build() throws DataServiceAccessException {
            return new SOAPMetadataStrategy(dataService, apiVersion, readTimeoutSeconds, ctx);
        }
    }
    
}
