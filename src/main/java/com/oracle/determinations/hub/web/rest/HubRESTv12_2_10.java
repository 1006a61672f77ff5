/*
 * Serves the fixed 12.2.10 API root: users, deployments and about are listed, idp is registered as
 * hidden, and no OAuth handler is offered. The static block fills the descriptor once, and
 * getRootResourceInstance maps those four names to their resource classes, returning null for any
 * other name.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.web.rest.APIResource;
import com.oracle.determinations.web.rest.OAuthRequestHandler;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.VersionResource;
import com.oracle.determinations.web.rest.VersionResourceDescriptor;

public class HubRESTv12_2_10 extends VersionResource
{
  public static final String VERSION = "12.2.10";

  private static final String DESCRIPTION =
      "This version of the API allows management of Intelligent Advisor Hub users, deployments, and version information.";
  private static final String METHOD_DESCRIPTION =
      "This operation will provide links for the resources in the 12.2.10 API release.";

  static final VersionResourceDescriptor DESCRIPTOR =
      new VersionResourceDescriptor(VERSION, DESCRIPTION, null, METHOD_DESCRIPTION);

  static
  {
    DESCRIPTOR.addResourceProperty("users", UsersV12_2_10.DESCRIPTOR);
    // Deployments here use the 12.2.6 collection, which binds its own API to 12.2.6.
    DESCRIPTOR.addResourceProperty("deployments", DeploymentsV12_2_6.DESCRIPTOR);
    DESCRIPTOR.addResourceProperty("about", AboutV12_2_8.DESCRIPTOR);

    DESCRIPTOR.addHiddenResourceProperty("idp", IdentityProviderV12_2_8.DESCRIPTOR);
  }

  public HubRESTv12_2_10(APIResource parent)
  {
    super("12.2.10", parent, DESCRIPTION);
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
      // Users come from the 12.2.10 class, whereas 12.2.6 and 12.2.8 use UsersV12_2_6.
      case "users":
        return new UsersV12_2_10(subResourceName, this);
      case "deployments":
        return new DeploymentsV12_2_6(subResourceName, this);
      case "about":
        return new AboutV12_2_8(this);
      case "idp":
        return new IdentityProviderV12_2_8(this);
      default:
        return null;
    }
  }
}
