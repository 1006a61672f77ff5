/*
 * Serves the root of the Hub REST API for whatever APIVersion it is given, exposing a different
 * set of sub-resources depending on that version. Two paths must agree: DESCRIPTOR_CACHE builds
 * the descriptor listing the names a client sees, and getRootResourceInstance builds the resource
 * when a client asks for one of those names. Both use the same version thresholds (12.2.14,
 * 12.2.16, 12.2.17) and the modules feature flag, so adding or moving a resource means changing
 * both. The OAuth handler is chosen by the same version test.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.util.collections.CachedFactory;
import com.oracle.determinations.web.rest.APIResource;
import com.oracle.determinations.web.rest.OAuthRequestHandler;
import com.oracle.determinations.web.rest.OAuthRequestHandlerV1;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.VersionResource;
import com.oracle.determinations.web.rest.VersionResourceDescriptor;

public final class HubRESTVersionResource extends VersionResource{

  private static final String DESCRIPTION = "This version of the API allows management of Intelligent Advisor Hub users, deployments, version, and connection information.";
  private static final String METHOD_DESCRIPTION = "This operation will provide links for the resources in the REST API.";

  final APIVersion apiVersion;

  /**
   * Descriptors are produced per APIVersion by create below. For 12.2.16, for example, users uses
   * UsersV12_2_10, connections uses ConnectionsResource, checkpointInspect and operations are
   * listed, and workspaces and jwk are left out.
   */
  public static final CachedFactory<APIVersion, VersionResourceDescriptor> DESCRIPTOR_CACHE =
                                      new CachedFactory<APIVersion, VersionResourceDescriptor>()
                                      {
                                        @Override
                                        public VersionResourceDescriptor create(APIVersion apiVersion)
                                        {
                                          VersionResourceDescriptor DESCRIPTOR =
                                              new VersionResourceDescriptor(
                                                  apiVersion.getName(), DESCRIPTION, null, METHOD_DESCRIPTION);

                                          // From 12.2.17 the users descriptor comes from the
                                          // version-keyed cache; earlier versions keep the fixed
                                          // 12.2.10 descriptor.
                                          if (apiVersion.isVersionOrHigher("12.2.17"))
                                            DESCRIPTOR.addResourceProperty("users", UsersResource.DESCRIPTOR_CACHE.get(apiVersion));
                                          else
                                            DESCRIPTOR.addResourceProperty("users", UsersV12_2_10.DESCRIPTOR);
                                        
                                          // Workspaces and the signing JWK appear only from
                                          // 12.2.17, the same threshold getRootResourceInstance
                                          // uses for both.
                                          if (apiVersion.isVersionOrHigher("12.2.17")) {
                                            DESCRIPTOR.addResourceProperty("workspaces", WorkspacesResource.DESCRIPTOR_CACHE.get(apiVersion));
                                            DESCRIPTOR.addResourceProperty("jwk", SigningJwkResource.DESCRIPTOR);                        
                                          }
                                        
                                          DESCRIPTOR.addResourceProperty("deployments", DeploymentsResource.DESCRIPTOR_CACHE.get(apiVersion));
                                          DESCRIPTOR.addResourceProperty("about", AboutV12_2_8.DESCRIPTOR);

                                          // Connections switch to the version-keyed descriptor at
                                          // 12.2.16, matching the class chosen for that name in
                                          // getRootResourceInstance.
                                          if (apiVersion.isVersionOrHigher("12.2.16"))
                                            DESCRIPTOR.addResourceProperty("connections", ConnectionsResource.DESCRIPTOR_CACHE.get(apiVersion));
                                          else
                                            DESCRIPTOR.addResourceProperty("connections", ConnectionsV12_2_13.DESCRIPTOR);
                                          DESCRIPTOR.addResourceProperty("sslcertificates", SSLCertificatesV12_2_12.DESCRIPTOR);
                                          DESCRIPTOR.addResourceProperty("clientCertificates", ClientCertificatesV12_2_13.DESCRIPTOR);
                                          DESCRIPTOR.addResourceProperty("corswhitelist", CORSWhitelistV12_2_12.DESCRIPTOR);
                                          DESCRIPTOR.addResourceProperty("audit-entries", AuditEntriesV12_2_12.DESCRIPTOR);

                                          // Below 12.2.14 checkpointInspect is not listed, and
                                          // getRootResourceInstance returns null for it.
                                          if (apiVersion.isVersionOrHigher("12.2.14"))
                                            DESCRIPTOR.addResourceProperty("checkpointInspect", CheckpointInspectorV12_2_14.DESCRIPTOR);
                                        
                                          if (apiVersion.isVersionOrHigher("12.2.16"))
                                          {
                                            DESCRIPTOR.addResourceProperty("operations", OperationsResource.DESCRIPTOR);
                                          }

                                          // idp is registered as hidden rather than as a normal
                                          // resource property, yet getRootResourceInstance still
                                          // resolves it for every version.
                                          DESCRIPTOR.addHiddenResourceProperty("idp", IdentityProviderV12_2_8.DESCRIPTOR);

                                          // Modules depend on the feature flag carried by the
                                          // APIVersion rather than on a version threshold; the
                                          // routing case for modules tests the same flag.
                                          if (apiVersion.features.isEnabledModules())
                                          {
                                            DESCRIPTOR.addResourceProperty("modules", ModulesResource.DESCRIPTOR);
                                          }
                                          
                                          return DESCRIPTOR; 
                                        }
                                      };

  public HubRESTVersionResource(APIResource parent, APIVersion apiVersion)
  {
    super(apiVersion.getName(), parent, DESCRIPTION);
    this.apiVersion = apiVersion;
  }

  @Override
  protected VersionResourceDescriptor getVersionResourceDescriptor()
  {
    return DESCRIPTOR_CACHE.get(apiVersion);
  }

  /**
   * Versions from 12.2.17 get a new OAuthRequestHandlerV1 on each call; earlier versions get null.
   */
  @Override
  public OAuthRequestHandler getOAuthRequestHandler()
  {
    if (apiVersion.isVersionOrHigher("12.2.17"))
      return new OAuthRequestHandlerV1();
    else
      return null;
  }

  @Override
  protected Resource getRootResourceInstance(String subResourceName, RESTRequest request)
  {
    // Names not handled here, or gated off for this version, return null.
    switch (subResourceName)
    {
      case "users":
        if (apiVersion.isVersionOrHigher("12.2.17"))
          return new UsersResource(subResourceName, this, apiVersion);
        else
          return new UsersV12_2_10(subResourceName, this);
      case "deployments":
        return new DeploymentsResource(subResourceName, this, apiVersion);
      case "about":
        return new AboutV12_2_8(this);
      case "idp":
        return new IdentityProviderV12_2_8(this);
      case "connections":
        return (apiVersion.isVersionOrHigher("12.2.16"))?
                  new ConnectionsResource(subResourceName, this, apiVersion) :
                  new ConnectionsV12_2_13(subResourceName, this);
      case "sslcertificates":
        return new SSLCertificatesV12_2_12(subResourceName, this);
      case "clientCertificates":
        return new ClientCertificatesV12_2_13(subResourceName, this);
      case "corswhitelist":
        return new CORSWhitelistV12_2_12(request, this);
      case "audit-entries":
        return new AuditEntriesV12_2_12(subResourceName, this);
      case "checkpointInspect":
        // Below the threshold this returns null, so the name resolves to nothing, as an unknown
        // name would.
        return (apiVersion.isVersionOrHigher("12.2.14"))? new CheckpointInspectorV12_2_14(request, this) : null;
      case "modules":
        return (apiVersion.features.isEnabledModules())? new ModulesResource(this) : null;
      case "operations":
        return (apiVersion.isVersionOrHigher("12.2.16"))? new OperationsResource(this) : null;
      // There is no return after a failed test, so below 12.2.17 this case falls through to the
      // jwk test, fails it for the same version, and reaches default, giving null. The two
      // thresholds must stay equal, or a workspaces request could return a SigningJwkResource.
      case "workspaces":
        if (apiVersion.isVersionOrHigher("12.2.17"))
          return new WorkspacesResource(subResourceName, this, apiVersion);
      case "jwk":
        if (apiVersion.isVersionOrHigher("12.2.17"))
          return new SigningJwkResource(this);
      default:
        return null;
    }
  }
}
