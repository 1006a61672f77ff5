/*
 * Serves the fixed 12.2.12 API root. The static block fills one shared descriptor with seven
 * listed resources and three hidden ones (idp, MobileAssessments, collections-basic).
 * getRootResourceInstance builds a resource for each of those ten names and returns null for any
 * other. Deployments and collections-basic are tied to 12.2.12 through an APIVersion made from
 * VERSION, while the other resources are fixed classes, and no OAuth handler is offered.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.web.rest.mobile.MobileAssessmentsV12_2_12;
import com.oracle.determinations.web.rest.APIResource;
import com.oracle.determinations.web.rest.OAuthRequestHandler;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.VersionResource;
import com.oracle.determinations.web.rest.VersionResourceDescriptor;

public final class HubRESTv12_2_12 extends VersionResource
{
  public static final String VERSION = "12.2.12";

  private static final String DESCRIPTION =
      "This version of the API allows management of Intelligent Advisor Hub users, deployments, version, connection, CORS whitelist, and custom root certificate information.";
  private static final String METHOD_DESCRIPTION =
      "This operation will provide links for the resources in the 12.2.12 API release.";

  static final VersionResourceDescriptor DESCRIPTOR =
      new VersionResourceDescriptor(VERSION, DESCRIPTION, null, METHOD_DESCRIPTION);

  static
  {
    DESCRIPTOR.addResourceProperty("users", UsersV12_2_10.DESCRIPTOR);
    // Takes the deployments descriptor from the version-keyed cache for 12.2.12, the same version
    // the deployments case below passes to DeploymentsResource.
    DESCRIPTOR.addResourceProperty("deployments", DeploymentsResource.DESCRIPTOR_CACHE.get(new APIVersion(VERSION)));
    DESCRIPTOR.addResourceProperty("about", AboutV12_2_8.DESCRIPTOR);
    DESCRIPTOR.addResourceProperty("connections", ConnectionsV12_2_12.DESCRIPTOR);
    DESCRIPTOR.addResourceProperty("sslcertificates", SSLCertificatesV12_2_12.DESCRIPTOR);
    DESCRIPTOR.addResourceProperty("corswhitelist", CORSWhitelistV12_2_12.DESCRIPTOR);
    DESCRIPTOR.addResourceProperty("audit-entries", AuditEntriesV12_2_12.DESCRIPTOR);

    // The hidden names are not listed as normal properties but are still handled in
    // getRootResourceInstance.
    DESCRIPTOR.addHiddenResourceProperty("idp", IdentityProviderV12_2_8.DESCRIPTOR);
    DESCRIPTOR.addHiddenResourceProperty("MobileAssessments", MobileAssessmentsV12_2_12.DESCRIPTOR);
    DESCRIPTOR.addHiddenResourceProperty("collections-basic", CollectionsBasicV12_2_12.DESCRIPTOR);
  }

  public HubRESTv12_2_12(APIResource parent)
  {
    super(VERSION, parent, DESCRIPTION);
  }

  @Override
  protected VersionResourceDescriptor getVersionResourceDescriptor()
  { return DESCRIPTOR; }

  @Override
  protected OAuthRequestHandler getOAuthRequestHandler()
  { return null; }

  @Override
  protected Resource getRootResourceInstance(String subResourceName, RESTRequest request)
  {
    switch (subResourceName)
    {
      case "users":
        return new UsersV12_2_10(subResourceName, this);
      case "deployments":
        // A new APIVersion is built for each request; it must carry VERSION so the resource
        // matches the descriptor listed above.
        return new DeploymentsResource(subResourceName, this, new APIVersion(VERSION));
      case "about":
        return new AboutV12_2_8(this);
      case "idp":
        return new IdentityProviderV12_2_8(this);
      case "connections":
        return new ConnectionsV12_2_12(subResourceName, this);
      case "sslcertificates":
        return new SSLCertificatesV12_2_12(subResourceName, this);
      case "corswhitelist":
        // This resource is built from the request itself rather than from the sub-resource name.
        return new CORSWhitelistV12_2_12(request, this);
      case "MobileAssessments":
        return new MobileAssessmentsV12_2_12(subResourceName, this);
      case "audit-entries":
        return new AuditEntriesV12_2_12(subResourceName, this);        
      case "collections-basic":
        // Also gets its own APIVersion for 12.2.12, built the same way as for deployments.
        return new CollectionsBasicV12_2_12(this, new APIVersion(VERSION));
      default:
        return null;
    }
  }
}
