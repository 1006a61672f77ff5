package com.oracle.determinations.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Maps the endpoint names of a set of deployments (both the current and the 11.2 forms, see
 * {@link EndpointNames}) back to the deployment names. It is serializable so it can be cached.
 */
public class EndpointMap implements Serializable {

    private static final long serialVersionUID = 1L;

    private final HashMap<String, String> endpointToName = new HashMap<>();

    public EndpointMap(Collection<String> deploymentNames) {
        if (deploymentNames != null) {
            for (String name : deploymentNames) {
                endpointToName.put(EndpointNames.getRulebaseEndpointNameForDS112(name), name);
                endpointToName.put(EndpointNames.getRulebaseEndpointNameForDS(name), name);
            }
        }
    }

    /**
     * The deployment name for an endpoint name, or null if none has it.
     */
    public String getDeploymentName(String endpointName) {
        return endpointToName.get(endpointName);
    }

    public boolean containsEndpoint(String endpointName) {
        return endpointToName.containsKey(endpointName);
    }

    public Set<String> getEndpointNames() {
        return Collections.unmodifiableSet(endpointToName.keySet());
    }

    public Map<String, String> asMap() {
        return Collections.unmodifiableMap(endpointToName);
    }

    public boolean isEmpty() {
        return endpointToName.isEmpty();
    }
}
