/*
 * Serves the fixed 12.2.10 API version. A static descriptor is filled once at class load with
 * users, deployments and about, plus idp as hidden. getRootResourceInstance builds the child for
 * each of those four names and returns null for any other. It has the same names as 12.2.8 but
 * uses the 12.2.10 users resource.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.web.rest.APIResource;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.VersionResource;
import com.oracle.determinations.web.rest.VersionResourceDescriptor;

/**
 * Top-level resource that provides information about all of the Hub resources.
 */
public class HubRESTv12_2_10 extends VersionResource
{
    public static final String VERSION = "12.2.10";
    private static final String DESCRIPTION = "This version of the API allows management of OPA Hub users, deployments, and version information.";
    private static final String METHOD_DESCRIPTION = "This operation will provide links for the resources in the 12.2.10 API release.";

    /**
     * Built during class initialisation and filled by the static block below, so all instances
     * share one descriptor.
     */
    static final VersionResourceDescriptor DESCRIPTOR = new VersionResourceDescriptor(VERSION, DESCRIPTION, null, METHOD_DESCRIPTION);
    static {
        DESCRIPTOR.addResourceProperty("users", UsersV12_2_10.DESCRIPTOR);
        // Uses the fixed 12.2.6 deployments resource, not the version-keyed DeploymentsResource.
        DESCRIPTOR.addResourceProperty("deployments", DeploymentsV12_2_6.DESCRIPTOR);
        DESCRIPTOR.addResourceProperty("about", AboutV12_2_8.DESCRIPTOR);
        DESCRIPTOR.addHiddenResourceProperty("idp", IdentityProviderV12_2_8.DESCRIPTOR);
    }

    public HubRESTv12_2_10(APIResource parent) {
        super(VERSION, parent, DESCRIPTION);
    }


    protected VersionResourceDescriptor getVersionResourceDescriptor() {
        return DESCRIPTOR;
    }

    /**
     * Each call makes a new child; the switch cases must match the descriptor's names exactly,
     * including case.
     */
    protected Resource getRootResourceInstance(String subResourceName, RESTRequest request) {
        switch (subResourceName) {
        	case "users": return new UsersV12_2_10(subResourceName, this);
        	case "deployments": return new DeploymentsV12_2_6(subResourceName, this);
        	case "about": return new AboutV12_2_8(this);
        	case "idp": return new IdentityProviderV12_2_8(this);
            default: return null;
        }
    }

}
