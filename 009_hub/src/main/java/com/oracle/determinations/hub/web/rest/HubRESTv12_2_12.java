/*
 * Serves the fixed 12.2.12 API version through a static descriptor filled once at class load.
 * Besides users, deployments and about, it lists connections, sslcertificates, corswhitelist and
 * audit-entries. It adds idp, MobileAssessments and collections-basic as hidden entries.
 * getRootResourceInstance builds the child for each of those ten names and returns null for any
 * other. The deployments and collections-basic children each receive an APIVersion newly made from
 * VERSION, so they behave as 12.2.12.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.web.rest.mobile.MobileAssessmentsV12_2_12;
import com.oracle.determinations.web.rest.APIResource;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.VersionResource;
import com.oracle.determinations.web.rest.VersionResourceDescriptor;

/**
 * Top-level resource that provides information about all of the Hub resources.
 */
public final class HubRESTv12_2_12 extends VersionResource
{
    public static final String VERSION = "12.2.12";
    private static final String DESCRIPTION = "This version of the API allows management of OPA Hub users, deployments, version, connection, CORS whitelist, and custom root certificate information.";
    private static final String METHOD_DESCRIPTION = "This operation will provide links for the resources in the 12.2.12 API release.";

    static final VersionResourceDescriptor DESCRIPTOR = new VersionResourceDescriptor(VERSION, DESCRIPTION, null, METHOD_DESCRIPTION);
    static {
        DESCRIPTOR.addResourceProperty("users", UsersV12_2_10.DESCRIPTOR);
        // The deployments descriptor is taken from DeploymentsResource's version-keyed cache,
        // using an APIVersion made from "12.2.12". It must agree with the DeploymentsResource
        // built in the "deployments" case below.
        DESCRIPTOR.addResourceProperty("deployments", DeploymentsResource.DESCRIPTOR_CACHE.get(new APIVersion(VERSION)));
        DESCRIPTOR.addResourceProperty("about", AboutV12_2_8.DESCRIPTOR);
        // Uses the 12.2.12 connections resource, where HubRESTVersionResource uses
        // ConnectionsV12_2_13.
        DESCRIPTOR.addResourceProperty("connections", ConnectionsV12_2_12.DESCRIPTOR);
        DESCRIPTOR.addResourceProperty("sslcertificates", SSLCertificatesV12_2_12.DESCRIPTOR);
        DESCRIPTOR.addResourceProperty("corswhitelist", CORSWhitelistV12_2_12.DESCRIPTOR);
        DESCRIPTOR.addResourceProperty("audit-entries", AuditEntriesV12_2_12.DESCRIPTOR);
        DESCRIPTOR.addHiddenResourceProperty("idp", IdentityProviderV12_2_8.DESCRIPTOR);
        // Hidden, but still routed below under the exact name "MobileAssessments"; because
        // matching is case-sensitive, the path must use this capitalisation.
        DESCRIPTOR.addHiddenResourceProperty("MobileAssessments", MobileAssessmentsV12_2_12.DESCRIPTOR);
        DESCRIPTOR.addHiddenResourceProperty("collections-basic", CollectionsBasicV12_2_12.DESCRIPTOR);        
    }

    /**
     * Takes no version argument because the version is fixed at VERSION.
     */
    public HubRESTv12_2_12(APIResource parent) {
        super(VERSION, parent, DESCRIPTION);
    }


    protected VersionResourceDescriptor getVersionResourceDescriptor() {
        return DESCRIPTOR;
    }

    /**
     * Builds a new child per call; an unlisted name gives null.
     */
    protected Resource getRootResourceInstance(String subResourceName, RESTRequest request) {
        switch (subResourceName) {
        	case "users": return new UsersV12_2_10(subResourceName, this);
        	// A fresh APIVersion is made from VERSION on every call rather than kept in a field.
        	case "deployments": return new DeploymentsResource(subResourceName, this, new APIVersion(VERSION));
        	case "about": return new AboutV12_2_8(this);
        	case "idp": return new IdentityProviderV12_2_8(this);
        	case "connections": return new ConnectionsV12_2_12(subResourceName, this);
        	case "sslcertificates": return new SSLCertificatesV12_2_12(subResourceName, this);
        	// The CORS child receives the request instead of the sub-resource name.
        	case "corswhitelist": return new CORSWhitelistV12_2_12(request, this);
            case "MobileAssessments": return new MobileAssessmentsV12_2_12(subResourceName, this);
        	case "audit-entries" : return new AuditEntriesV12_2_12(subResourceName, this);
        	// collections-basic is the only child besides deployments that is handed the version.
        	case "collections-basic": return new CollectionsBasicV12_2_12(this, new APIVersion(VERSION));
            default: return null;
        }
    }

}
