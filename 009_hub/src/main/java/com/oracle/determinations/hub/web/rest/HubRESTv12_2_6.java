/*
 * Serves the 12.2.6 API version, the narrowest here. Its static descriptor lists only users, and
 * getRootResourceInstance builds a UsersV12_2_6 for "users" and returns null for every other name.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.web.rest.APIResource;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.VersionResource;
import com.oracle.determinations.web.rest.VersionResourceDescriptor;

public class HubRESTv12_2_6 extends VersionResource {

    public static final String VERSION = "12.2.6";
    private static final String DESCRIPTION = "This version of the API allows management of Oracle Policy Automation Hub users.";
    
    /**
     * Uses the two-argument descriptor constructor, with no method description, unlike the other
     * version classes. It is built once at class load and shared by all instances.
     */
    static final VersionResourceDescriptor DESCRIPTOR = new VersionResourceDescriptor(VERSION, DESCRIPTION);
    static {
        DESCRIPTOR.addResourceProperty("users", UsersV12_2_6.DESCRIPTOR);
    }
    
    public HubRESTv12_2_6(APIResource parent) {
        super(VERSION, parent, DESCRIPTION);
    }

    protected VersionResourceDescriptor getVersionResourceDescriptor() {
        return DESCRIPTOR;
    }

    /**
     * Only the exact name "users" yields a resource.
     */
    protected Resource getRootResourceInstance(String subResourceName, RESTRequest request) {
        switch (subResourceName) {
        case "users": return new UsersV12_2_6(subResourceName, this);
        default: return null;
        }
    }
}
