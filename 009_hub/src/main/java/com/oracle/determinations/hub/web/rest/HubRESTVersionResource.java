/*
 * Serves one API version chosen at construction, both by describing its child resources and by
 * building them by path name. The descriptor is looked up in DESCRIPTOR_CACHE using this
 * instance's APIVersion, and the cache's create method builds it from that version. The descriptor
 * and getRootResourceInstance list the same names and apply the same two gates: checkpointInspect
 * needs version 12.2.14 or higher, and modules needs the version's experimental modules feature.
 * When a gate fails, the name is left out of the descriptor and routing it gives null.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.util.collections.CachedFactory;
import com.oracle.determinations.web.rest.APIResource;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.VersionResource;
import com.oracle.determinations.web.rest.VersionResourceDescriptor;

/**
 * Top-level resource that provides information about all of the Hub resources.
 */
public final class HubRESTVersionResource extends VersionResource {
    private static final String DESCRIPTION = "This version of the API allows management of OPA Hub users, deployments, version, and connection information.";
    private static final String METHOD_DESCRIPTION = "This operation will provide links for the resources in the REST API.";

    /**
     * The version this instance serves. It keys the descriptor lookup, is handed to the
     * deployments child, and gates checkpointInspect and modules.
     */
    final APIVersion apiVersion;

    /**
     * Maps each APIVersion to its descriptor through create. Only the name, deployments,
     * checkpointInspect and modules depend on the version; every other entry is the same fixed
     * descriptor.
     */
    public static final CachedFactory<APIVersion, VersionResourceDescriptor> DESCRIPTOR_CACHE =
        new CachedFactory<APIVersion, VersionResourceDescriptor>() {
            @Override
            public VersionResourceDescriptor create(APIVersion apiVersion) {
                // The descriptor takes its name from the version, so each cached descriptor is
                // labelled with the version it was built for.
                VersionResourceDescriptor DESCRIPTOR = new VersionResourceDescriptor(apiVersion.getName(), DESCRIPTION, null, METHOD_DESCRIPTION);
                DESCRIPTOR.addResourceProperty("users", UsersV12_2_10.DESCRIPTOR);
                // Deployments is the only always-present entry whose descriptor varies by version.
                // It comes from DeploymentsResource's own cache, keyed by the same APIVersion.
                DESCRIPTOR.addResourceProperty("deployments", DeploymentsResource.DESCRIPTOR_CACHE.get(apiVersion));
                DESCRIPTOR.addResourceProperty("about", AboutV12_2_8.DESCRIPTOR);
                DESCRIPTOR.addResourceProperty("connections", ConnectionsV12_2_13.DESCRIPTOR);
                DESCRIPTOR.addResourceProperty("sslcertificates", SSLCertificatesV12_2_12.DESCRIPTOR);
                DESCRIPTOR.addResourceProperty("clientCertificates", ClientCertificatesV12_2_13.DESCRIPTOR);
                DESCRIPTOR.addResourceProperty("corswhitelist", CORSWhitelistV12_2_12.DESCRIPTOR);
                DESCRIPTOR.addResourceProperty("audit-entries" , AuditEntriesV12_2_12.DESCRIPTOR);
                // For example, a 12.2.13 version fails this test and gets no checkpointInspect
                // entry. The matching case in getRootResourceInstance returns null for it.
                if (apiVersion.isVersionOrHigher("12.2.14")) {
                    DESCRIPTOR.addResourceProperty("checkpointInspect", CheckpointInspectorV12_2_14.DESCRIPTOR);
                }
                 // Registered as hidden rather than as a normal property, yet
                 // getRootResourceInstance still builds it for the name "idp".
                 DESCRIPTOR.addHiddenResourceProperty("idp", IdentityProviderV12_2_8.DESCRIPTOR);
                
                // This must stay in step with the "modules" case below, which makes the same
                // experimental-feature check before building the resource.
                if(apiVersion.experimentalFeatures.isEnabledModules()) {
                  DESCRIPTOR.addResourceProperty("modules", ModulesResource.DESCRIPTOR);
                }
                
                return DESCRIPTOR;
            }
        };

    /**
     * The superclass receives the version's name as this resource's name, together with the shared
     * description.
     */
    public HubRESTVersionResource(APIResource parent, APIVersion apiVersion) {
        super(apiVersion.getName(), parent, DESCRIPTION);
        this.apiVersion = apiVersion;
    }


    /**
     * The descriptor is built once per version key by the cache rather than once per instance.
     */
    protected VersionResourceDescriptor getVersionResourceDescriptor() {
        return DESCRIPTOR_CACHE.get(apiVersion);
    }

    /**
     * Builds a new child on each call by exact, case-sensitive match on the name; any unlisted
     * name gives null. Constructor arguments differ by child: deployments gets the version,
     * corswhitelist and checkpointInspect get the request, and about, idp and modules get only
     * this parent.
     */
    protected Resource getRootResourceInstance(String subResourceName, RESTRequest request) {
        switch (subResourceName) {
        	case "users": return new UsersV12_2_10(subResourceName, this);
        	case "deployments": return new DeploymentsResource(subResourceName, this, apiVersion);
        	case "about": return new AboutV12_2_8(this);
        	case "idp": return new IdentityProviderV12_2_8(this);
        	case "connections": return new ConnectionsV12_2_13(subResourceName, this);
        	case "sslcertificates": return new SSLCertificatesV12_2_12(subResourceName, this);
        	case "clientCertificates": return new ClientCertificatesV12_2_13(subResourceName, this);
        	case "corswhitelist": return new CORSWhitelistV12_2_12(request, this);
        	case "audit-entries" : return new AuditEntriesV12_2_12(subResourceName, this);
        	// Uses the same version test as the descriptor, so a version below 12.2.14 returns
        	// null here as for an unknown name.
        	case "checkpointInspect": return apiVersion.isVersionOrHigher("12.2.14") ? new CheckpointInspectorV12_2_14(request, this) : null;
                case "modules": return (apiVersion.experimentalFeatures.isEnabledModules()) ? new ModulesResource(this) : null;
            default: return null;
        }
    }
}
