package com.oracle.determinations.cloud.runtime;

import com.oracle.determinations.web.util.CloudRuntimeConfigurationProvider;

/**
 * A variant of the base cloud runtime configuration provider that
 * is already bound to a hub.
 */
public class BoundCloudRuntimeConfigurationProvider extends CloudRuntimeConfigurationProvider {

    /**
     * Construct a runtime configuration provider bound to a
     * specific hub.
     * 
     * @param hubUrl    the url of the hub.
     * @param tenant    the name of the tenant; not used.
     */
    public BoundCloudRuntimeConfigurationProvider(String hubUrl, String tenant) {
        // Binds at construction instead of waiting for a request to discover the hub. The tenant
        // argument is ignored.
        bindToHub(hubUrl);
    }
    
}
