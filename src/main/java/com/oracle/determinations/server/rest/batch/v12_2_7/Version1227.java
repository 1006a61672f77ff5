/*
 * Serves as the root resource of version 12.2.7 of the batch API, exposing "policy-models" as its
 * only root resource. The static descriptor declares that collection, and getRootResourceInstance
 * creates a new collection for each matching lookup, passing along the batch service received at
 * construction; any other name yields null.
 */
package com.oracle.determinations.server.rest.batch.v12_2_7;

import com.oracle.determinations.server.rest.batch.BatchService;
import com.oracle.determinations.web.rest.OAuthRequestHandler;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.VersionResource;
import com.oracle.determinations.web.rest.VersionResourceDescriptor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class representing the batch API v12.2.7.
 * 
 */
public class Version1227 extends VersionResource {

    private static final Logger LOGGER = LogManager.getLogger(Version1227.class);
    
    public static final String VERSION_NAME = "12.2.7"; //$NON-NLS-1$
    private static final String VERSION_TITLE = "This version of the Batch API allows processing of batches of structured data through an OPA policy model"; //$NON-NLS-1$
    
    /**
     * The "policy-models" key declared here must match the case label in getRootResourceInstance.
     */
    public static final VersionResourceDescriptor DESCRIPTOR = new VersionResourceDescriptor(Version1227.VERSION_NAME, Version1227.VERSION_TITLE);
    static {
        DESCRIPTOR.addResourceProperty("policy-models", PolicyModelCollection1227.DESCRIPTOR);
    }
    
    private final BatchService batchService;
      
    public Version1227(Resource parentResource, BatchService batchService) {
        super(VERSION_NAME, parentResource, VERSION_TITLE);
        this.batchService = batchService;
    }
    
    @Override
    protected VersionResourceDescriptor getVersionResourceDescriptor() {
        return DESCRIPTOR;
    }
    
    @Override
    public OAuthRequestHandler getOAuthRequestHandler() {
        return null;
    }
    
    @Override
    protected Resource getRootResourceInstance(String subResourceName, RESTRequest request) {
        
        LOGGER.debug("Getting root resource: "+subResourceName);
        
        switch(subResourceName) {
            
            case "policy-models": {
                // Each lookup creates a new collection that shares this version's batch service.
                return new PolicyModelCollection1227(this, batchService);
            }
        }
        
        // Not found
        return null;
    }
}
