/*
 * Serves the "policy-models" REST collection, listing the policy models deployed in the request's
 * deployment namespace, each exposed as a PolicyModelSingularResource. The collection supports GET
 * only, and its descriptor is built per API version with PolicyModelSingularResource's descriptor
 * for that version as the item type. Looking up one model by name returns null when the batch
 * service finds no deployment for it, and listing creates one child per deployment found.
 */
package com.oracle.determinations.server.rest.batch.resource;

import com.oracle.determinations.server.DSRequest;
import com.oracle.determinations.server.features.APIVersion;
import com.oracle.determinations.server.rest.batch.BatchService;
import com.oracle.determinations.util.collections.CachedFactory;
import com.oracle.determinations.util.configuration.RuntimeActiveDeployment;
import com.oracle.determinations.web.rest.CollectionResource;
import com.oracle.determinations.web.rest.CollectionResourceDescriptor;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResponseUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class PolicyModelCollectionResource extends CollectionResource {

    private static final Logger LOGGER = LogManager.getLogger(PolicyModelCollectionResource.class);

    // POLICY-MODELS
    private static final String RESOURCE_DESC = "Batch assessment of Intelligent Advisor policy models";
    // POLICY-MODELS>GET
    private static final String GET_SUMMARY = "Retrieve a collection of policy models";
    private static final String GET_DESCRIPTION = "This operation will provide details for all policy models that can be used in the API";

    /**
     * create builds fresh summary and description maps for GET on each call and nests the singular
     * resource's descriptor for the same API version.
     */
    public static final CachedFactory<APIVersion, CollectionResourceDescriptor> DESCRIPTOR_CACHE = new CachedFactory<APIVersion, CollectionResourceDescriptor>() {
        @Override
        public CollectionResourceDescriptor create(APIVersion apiVersion) {
            // POLICY-MODELS>GET
            Map<RESTRequest.Method, String> methodSummary = new EnumMap<>(RESTRequest.Method.class);
            Map<RESTRequest.Method, String> methodDescription = new EnumMap<>(RESTRequest.Method.class);
            methodSummary.put(RESTRequest.Method.GET, GET_SUMMARY);
            methodDescription.put(RESTRequest.Method.GET, GET_DESCRIPTION);

            // POLICY-MODELS
            CollectionResourceDescriptor descriptor = new CollectionResourceDescriptor(RESOURCE_NAME, RESOURCE_NAME, RESOURCE_DESC, methodSummary, methodDescription, PolicyModelSingularResource.DESCRIPTOR_CACHE.get(apiVersion), EnumSet.of(RESTRequest.Method.GET), ResponseUtils.DEFAULT_RESPONSE_MAP);

            return descriptor;
        }
    };

    /**
     * A compile-time constant, so its use inside create above does not depend on declaration
     * order.
     */
    public static final String RESOURCE_NAME = "policy-models";

    private final BatchService batchService;
    private final APIVersion apiVersion;

    public PolicyModelCollectionResource(Resource parentResource, BatchService batchService, APIVersion apiVersion) {
        super(RESOURCE_NAME, parentResource);
        this.batchService = batchService;
        this.apiVersion = apiVersion;
    }

    @Override
    protected CollectionResourceDescriptor getResourceDescriptor() {
        return DESCRIPTOR_CACHE.get(this.apiVersion);
    }

    /**
     * The deployment namespace comes from casting the underlying HTTP request to DSRequest, and
     * the requested name is resolved only within that namespace.
     */
    protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
        LOGGER.debug("Finding specific policy model information: " + subResourceName);

        RuntimeActiveDeployment info = this.batchService.getRulebaseInfo(subResourceName, ((DSRequest) request.getHttpRequest()).getDeploymentNamespace());
        return info != null ? new PolicyModelSingularResource(subResourceName, this, this.batchService, info, this.apiVersion) : null;
    }

    protected Collection<Resource> getAllCollectionInstances(RESTRequest request) {
        LOGGER.debug("Finding all policy model information");

        Collection<Resource> result = new ArrayList<>();

        // Children here are named by each deployment's own name, whereas a single lookup uses the
        // name as requested.
        for (RuntimeActiveDeployment info : this.batchService.getAllRulebaseInfos(((DSRequest) request.getHttpRequest()).getDeploymentNamespace())) {
            result.add(new PolicyModelSingularResource(info.getName(), this, this.batchService, info, this.apiVersion));
        }

        return result;
    }

    /**
     * The collection itself reports no property values.
     */
    protected Object getPropertyValue(Property property, RESTRequest request) {
        return null;
    }

    /**
     * No property of the collection is hidden.
     */
    protected boolean hideProperty(Property property) {
        return false;
    }
}
