/*
 * Describes one deployed policy model as a GET-only REST resource with a "name" property and two
 * sub-resources, the data model and the assessor. Its descriptor is built once per API version and
 * shared by every instance. Each instance keeps the batch service, deployment info and version so
 * it can construct a sub-resource on demand when a request names one.
 */
package com.oracle.determinations.server.rest.batch.resource;

import com.oracle.determinations.server.features.APIVersion;
import com.oracle.determinations.server.rest.batch.BatchService;
import com.oracle.determinations.util.collections.CachedFactory;
import com.oracle.determinations.util.configuration.RuntimeActiveDeployment;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public final class PolicyModelSingularResource extends SingularResource {
    private static final String PROPERTY_NAME = "name";
    
    private static final String RESOURCE_DESC = "A policy model available through the Oracle Determinations Server Batch API";
    
    private static final String GET_SUMMARY     = "Retrieve an individual policy model";
    private static final String GET_DESCRIPTION = "This operation will provide details for the specified policy model";
    
    public static final String RESOURCE_NAME = "policy-model";
    
    /**
     * Built per API version. The embedded data-model descriptor is the generic one from that
     * class's cache, not a rulebase-specific one, since this descriptor is shared across all
     * policy models.
     */
    public static final CachedFactory<APIVersion, SingularResourceDescriptor> DESCRIPTOR_CACHE = new CachedFactory<APIVersion, SingularResourceDescriptor>() {
            @Override
            public SingularResourceDescriptor create( APIVersion apiVersion ) {
                Map<RESTRequest.Method, String> methodSummary = new EnumMap<>( RESTRequest.Method.class );
                Map<RESTRequest.Method, String> methodDescription = new EnumMap<>( RESTRequest.Method.class );

                methodSummary.put( RESTRequest.Method.GET, GET_SUMMARY );
                methodDescription.put( RESTRequest.Method.GET, GET_DESCRIPTION );

                // Uses the collection-item response map, unlike the data-model resource, which
                // uses the default map.
                SingularResourceDescriptor descriptor =
                new SingularResourceDescriptor( RESOURCE_NAME, RESOURCE_NAME, RESOURCE_DESC,
                                                methodSummary, methodDescription,
                                                PROPERTY_NAME, EnumSet.of( RESTRequest.Method.GET ),
                                                ResponseUtils.DEFAULT_COLLECTION_ITEM_RESPONSE_MAP );

                descriptor.addBasicProperty( PROPERTY_NAME, Property.Type.STRING, "Name of the policy model" );

                descriptor.addResourceProperty( PolicyModelDataModelResource.RESOURCE_NAME, PolicyModelDataModelResource.DESCRIPTOR_CACHE.get( apiVersion ) );
                // The "assessor" literal must match the case in getSubResourceInstance, or a
                // request for the described sub-resource would get null.
                descriptor.addResourceProperty( "assessor", PolicyModelAssessorResource.DESCRIPTOR_CACHE.get( apiVersion ) );
                

                return descriptor;
            }
        };

    // Sub-resources are created on demand and need access to these.
    private final BatchService batchService;
    private final RuntimeActiveDeployment rulebaseInfo;
    private final APIVersion apiVersion;

    public PolicyModelSingularResource( String resourceName, Resource parent,
                                          BatchService batchService, RuntimeActiveDeployment rulebaseInfo, APIVersion apiVersion ) {
        super( resourceName, parent );
        this.batchService = batchService;
        this.rulebaseInfo = rulebaseInfo;
        this.apiVersion = apiVersion;
    }

    @Override
    protected SingularResourceDescriptor getResourceDescriptor() {
        // Every instance with the same API version receives the same cached descriptor.
        return DESCRIPTOR_CACHE.get( apiVersion );
    }

    @Override
    protected Resource getSubResourceInstance( String subResourceName, RESTRequest request ) {
        // A new sub-resource is created on each call, and any other name falls through to return
        // null.
        switch( subResourceName ) {
        case PolicyModelDataModelResource.RESOURCE_NAME:
            return new PolicyModelDataModelResource( this, batchService, rulebaseInfo, apiVersion );
        case "assessor":
            return new PolicyModelAssessorResource( this, batchService, rulebaseInfo, apiVersion );
        default:
        }

        return null;
    }

    @Override
    protected Object getPropertyValue( Property property, RESTRequest request ) {
        switch( property.getName() ) {
        case PROPERTY_NAME:
        // Both the "name" property and a property named "policy-model" report the deployment's
        // name.
        case RESOURCE_NAME:
            return rulebaseInfo.getName();
        }

        return null;
    }

    @Override
    protected boolean hideProperty( Property property ) {
        return false;
    }
}
