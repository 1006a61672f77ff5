/*
 * Serves the 12.2.6 API root, whose only resource is users: the static block lists it in the
 * descriptor, and getRootResourceInstance returns a UsersV12_2_6 for that name and null for
 * anything else. No OAuth handler is offered.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.web.rest.APIResource;
import com.oracle.determinations.web.rest.OAuthRequestHandler;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.VersionResource;
import com.oracle.determinations.web.rest.VersionResourceDescriptor;

public class HubRESTv12_2_6 extends VersionResource
{
  public static final String VERSION = "12.2.6";

  private static final String DESCRIPTION =
      "This version of the API allows management of Intelligent Advisor Hub users.";

  /**
   * Uses the two-argument descriptor constructor, without the method description the later
   * versions pass.
   */
  static final VersionResourceDescriptor DESCRIPTOR = 
      new VersionResourceDescriptor(VERSION, DESCRIPTION);

  static
  {
    DESCRIPTOR.addResourceProperty("users", UsersV12_2_6.DESCRIPTOR);
  }

  public HubRESTv12_2_6(APIResource parent)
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
        return new UsersV12_2_6(subResourceName, this);
      default:
        return null;
    }
  }
}
