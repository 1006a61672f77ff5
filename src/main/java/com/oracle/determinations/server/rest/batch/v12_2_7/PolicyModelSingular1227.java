/*
 * Represents one deployed policy model as a REST resource with a "name" property and two
 * sub-resources, "data-model" and "assessor". The static descriptor declares this shape, and
 * getSubResourceInstance builds a new sub-resource on each lookup, handing it the batch service
 * and deployment info this instance keeps from construction. The name value is read from the
 * deployment info.
 */
package com.oracle.determinations.server.rest.batch.v12_2_7;

import com.oracle.determinations.server.rest.batch.BatchService;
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

public class PolicyModelSingular1227 extends SingularResource {
    
    private static final String PROPERTY_NAME = "name"; //$NON-NLS-1$;
    
    private static final String RESOURCE_DESC = "A policy model available through the Oracle Determinations Server Batch API";
    
    // HTTP methods summary
    private static final String GET_SUMMARY = "Retrieve an individual policy model";
    
    // HTTP methods descriptions
    private static final String GET_DESCRIPTION = "This operation will provide details for the specified policy model";
    
    private static final Map<RESTRequest.Method, String> METHOD_SUMMARY;
    static {
        // Build the HTTP mapping of HTTP methods to method summaries
        METHOD_SUMMARY = new EnumMap<>(RESTRequest.Method.class);
        METHOD_SUMMARY.put(RESTRequest.Method.GET, GET_SUMMARY);
    }
    
    private static final Map<RESTRequest.Method, String> METHOD_DESCRIPTION;
    static {
        // Build the HTTP mapping of HTTP methods to method descriptions
        METHOD_DESCRIPTION = new EnumMap<>(RESTRequest.Method.class);
        METHOD_DESCRIPTION.put(RESTRequest.Method.GET, GET_DESCRIPTION);
    }
    
    public static final String RESOURCE_NAME = "policy-model"; //$NON-NLS-1$
    
    /**
     * Uses the collection-item response map, unlike the data-model descriptor, which uses the
     * default response map.
     */
    public static final SingularResourceDescriptor DESCRIPTOR = new SingularResourceDescriptor(RESOURCE_NAME, RESOURCE_NAME, RESOURCE_DESC, METHOD_SUMMARY, METHOD_DESCRIPTION, PROPERTY_NAME, EnumSet.of(RESTRequest.Method.GET), ResponseUtils.DEFAULT_COLLECTION_ITEM_RESPONSE_MAP);
    static {
        DESCRIPTOR.addBasicProperty(PROPERTY_NAME, Property.Type.STRING, "Name of the policy model");
        // Registers the rulebase-free static data-model descriptor, whose "properties" object is
        // empty; the full schema exists only on a data-model instance.
        DESCRIPTOR.addResourceProperty(PolicyModelDataModel1227.RESOURCE_NAME, PolicyModelDataModel1227.STATIC_DESCRIPTOR);
        // The literal "assessor" must match the case label in getSubResourceInstance, or the
        // declared sub-resource cannot be resolved.
        DESCRIPTOR.addResourceProperty("assessor", PolicyModelAssessor1227.DESCRIPTOR);
    }
    
    private final BatchService batchService;
    private final RuntimeActiveDeployment rulebaseInfo;
    
    /**
     * The resource name comes from the caller rather than from RESOURCE_NAME.
     */
    public PolicyModelSingular1227(String resourceName, Resource parent, BatchService batchService, RuntimeActiveDeployment rulebaseInfo) {
        super(resourceName, parent);
        this.batchService = batchService;
        this.rulebaseInfo = rulebaseInfo;
    }

    @Override
    protected SingularResourceDescriptor getResourceDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
        switch(subResourceName) {
            
            // A new instance is created on each lookup; it resolves its policy model in its
            // constructor and builds its own descriptor, so nothing is cached across requests.
            case PolicyModelDataModel1227.RESOURCE_NAME: {
                return new PolicyModelDataModel1227(this, batchService, rulebaseInfo);
            }
            
            case "assessor": {
                return new PolicyModelAssessor1227(this, batchService, rulebaseInfo);
            }
        }
        // Unrecognised sub-resource names return null.
        return null;
    }

    @Override
    protected Object getPropertyValue(Property property, RESTRequest request) {
        switch(property.getName()) {
            // Both "name" and "policy-model" resolve to the deployment's name.
            case PROPERTY_NAME:
            case RESOURCE_NAME: {
                return rulebaseInfo.getName();
            }
            
            default: {
                return null;
            }
        }
    }

    @Override
    protected boolean hideProperty(Property property) {
        return false;
    }
}
