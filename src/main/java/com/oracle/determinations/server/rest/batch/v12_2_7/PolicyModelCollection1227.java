/*
 * Exposes the policy models in the caller's deployment namespace as a read-only collection. A
 * child is built for one model found by name in getSubResourceInstance, and for every model at
 * once in getAllCollectionInstances. In both cases the batch service is asked for
 * RuntimeActiveDeployment records and each record is wrapped in a PolicyModelSingular1227. Both
 * methods read the namespace by casting the HTTP request to DSRequest, so they depend on the
 * servlet request being of that type. The descriptor links the collection to
 * PolicyModelSingular1227.DESCRIPTOR as the description of its members.
 */
package com.oracle.determinations.server.rest.batch.v12_2_7;

import com.oracle.determinations.server.DSRequest;
import com.oracle.determinations.server.rest.batch.BatchService;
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

/**
 * A collection resource for OPA policy models
 */
public class PolicyModelCollection1227 extends CollectionResource {
    private static final Logger LOGGER = LogManager.getLogger(PolicyModelCollection1227.class);

    private static final String RESOURCE_DESC = "Batch assessment of OPA policy models";

    //GET summary and description
    private static final String GET_SUMMARY = "Retrieve a collection of policy models";
    private static final String GET_DESCRIPTION = "This operation will provide details for all policy models that can be used in the API";

    //The response summary map for request method to summary string
    private static final Map<RESTRequest.Method, String> METHOD_SUMMARY;

    //The response description map for request method to description string
    private static final Map<RESTRequest.Method, String> METHOD_DESCRIPTION;

    //Static initialiser
    static {
        // Static initialisers run in the order they appear in the file, so this block fills the
        // maps before DESCRIPTOR is built below. If DESCRIPTOR were moved above this block, it
        // would receive null maps.
        METHOD_SUMMARY = new EnumMap<RESTRequest.Method, String>(RESTRequest.Method.class);
        METHOD_DESCRIPTION = new EnumMap<RESTRequest.Method, String>(RESTRequest.Method.class);

        METHOD_SUMMARY.put(RESTRequest.Method.GET, GET_SUMMARY);

        METHOD_DESCRIPTION.put(RESTRequest.Method.GET, GET_DESCRIPTION);
    }

    public static final String RESOURCE_NAME = "policy-models";
    /**
     * GET is the only method allowed on the collection, and each member is described by the
     * singular policy model descriptor.
     */
    public static final CollectionResourceDescriptor DESCRIPTOR = new CollectionResourceDescriptor(RESOURCE_NAME,
                                                                                                  RESOURCE_NAME, RESOURCE_DESC,
                                                                                                  METHOD_SUMMARY, METHOD_DESCRIPTION,
                                                                                                  PolicyModelSingular1227.DESCRIPTOR,
                                                                                                  EnumSet.of(RESTRequest.Method.GET),
                                                                                                  ResponseUtils.DEFAULT_RESPONSE_MAP);

    /**
     * Batch service associated with the parent
     */
    private final BatchService batchService;

    /**
     * Create a new PolicyModelCollection1227 instance
     *
     * @param parentResource the parent resource
     */
    public PolicyModelCollection1227(Resource parentResource, BatchService batchService) {
        // The literal here equals RESOURCE_NAME. The instance name and the descriptor name only
        // stay in step while both strings agree.
        super("policy-models", parentResource);
        this.batchService = batchService;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected CollectionResourceDescriptor getResourceDescriptor() {
        return DESCRIPTOR;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object getPropertyValue(Property property, RESTRequest request) {
        //This resource does not have readable properties
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean hideProperty(Property property) {
        // Every property of the collection is visible.
        return false;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {

        LOGGER.debug("Finding specific policy model information: " + subResourceName);

        //Attempt to get information on the policy model. Return null if no information can be found or a singular
        //resource instance if it is found
        RuntimeActiveDeployment rulebaseInfo = batchService.getRulebaseInfo(subResourceName, ((DSRequest) request.getHttpRequest()).getDeploymentNamespace());
        // A name with no matching deployment in the namespace gives null, meaning there is no such
        // child. Otherwise the child takes the requested path segment as its name.
        return rulebaseInfo != null ? new PolicyModelSingular1227(subResourceName, this, batchService, rulebaseInfo) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Collection<Resource> getAllCollectionInstances(RESTRequest request) {

        LOGGER.debug("Finding all policy model information");

        Collection<Resource> instances = new ArrayList<Resource>();
        Collection<RuntimeActiveDeployment> rulebaseInfos = batchService.getAllRulebaseInfos(((DSRequest) request.getHttpRequest()).getDeploymentNamespace());
        // Here each child is named after its deployment rather than after a path segment. A
        // namespace with no deployments gives an empty collection.
        for (RuntimeActiveDeployment rulebaseInfo : rulebaseInfos)
            instances.add(new PolicyModelSingular1227(rulebaseInfo.getName(), this, batchService, rulebaseInfo));

        return instances;
    }
}
