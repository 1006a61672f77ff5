/*
 * Serves the 12.2.8 API version. A static descriptor built at class load lists users and
 * deployments, both using the 12.2.6 resources, plus about, with idp added as hidden.
 * getRootResourceInstance builds the matching child for those four names and returns null
 * otherwise. It offers the same names as 12.2.10, which differs only in its newer users resource.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.web.rest.APIResource;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.VersionResource;
import com.oracle.determinations.web.rest.VersionResourceDescriptor;

public class HubRESTv12_2_8 extends VersionResource {
    
    public static final String VERSION = "12.2.8";
    private static final String DESCRIPTION = "This version of the API allows management of OPA Hub users, deployments, and version information.";
    private static final String METHOD_DESCRIPTION = "This operation will provide links for the resources in the 12.2.8 API release.";

    /**
     * Shared by all instances; the static block below fills it once during class initialisation.
     */
    static final VersionResourceDescriptor DESCRIPTOR = new VersionResourceDescriptor(VERSION, DESCRIPTION, null, METHOD_DESCRIPTION);
    static {
        // Users keeps the 12.2.6 resource; the "users" case below builds the same class.
        DESCRIPTOR.addResourceProperty("users", UsersV12_2_6.DESCRIPTOR);
        DESCRIPTOR.addResourceProperty("deployments", DeploymentsV12_2_6.DESCRIPTOR);
        DESCRIPTOR.addResourceProperty("about", AboutV12_2_8.DESCRIPTOR);
        DESCRIPTOR.addHiddenResourceProperty("idp", IdentityProviderV12_2_8.DESCRIPTOR);
    }

    public HubRESTv12_2_8(APIResource parent) {
        super(VERSION, parent, DESCRIPTION);
    }

    protected VersionResourceDescriptor getVersionResourceDescriptor() {
        return DESCRIPTOR;
    }

    /**
     * A new child is built per call; an unlisted or differently-cased name gives null.
     */
    protected Resource getRootResourceInstance(String subResourceName, RESTRequest request) {
        switch (subResourceName) {
        case "users": return new UsersV12_2_6(subResourceName, this);
        case "deployments": return new DeploymentsV12_2_6(subResourceName, this);
        case "about": return new AboutV12_2_8(this);
        case "idp": return new IdentityProviderV12_2_8(this);
        default: return null;
        }
    }
}
