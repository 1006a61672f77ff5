package com.oracle.determinations.server;

import com.oracle.determinations.util.URI;
import com.oracle.determinations.web.util.OPACloudRequestWrapper;
import com.w3c.encoding.URLUTF8Encoder;

import javax.servlet.http.HttpServletRequest;

/**
 * Wraps a request with its parsed URI, the authenticated identity and precomputed server and
 * context URLs.
 */
public class DSRequest extends OPACloudRequestWrapper
{
  private final String virtualContextPath;
  private final String serverURL;
  private final URI uri;
  private String authenticatedIdentity;
  private final String batchServletPathOverride;

  DSRequest(URI uri, HttpServletRequest request, String authIdentity)
  {
    super(request);

    this.uri = uri;

    authenticatedIdentity = authIdentity;

    // create the servlet server url
    StringBuilder urlBldr = new StringBuilder();
    urlBldr.append(request.getScheme()).append("://").append(request.getServerName());
    if ((request.getScheme().equals("http") && request.getServerPort() != 80) ||
        (request.getScheme().equals("https") && request.getServerPort() != 443))
      urlBldr.append(':').append(request.getServerPort());
    serverURL = urlBldr.toString();

    // create the servlet context url
    StringBuilder sb = new StringBuilder().append(request.getContextPath()).append(request.getServletPath());
    // The namespace must be non-null. An empty namespace adds nothing, while "ns" gives context
    // path + servlet path + "/ns".
    if (uri.getNamespace().length() > 0)
    {
      sb.append('/').append(URLUTF8Encoder.encode(uri.getNamespace()));
    }

    this.virtualContextPath = sb.toString();

    // If this is a batch request to the REST service and a namespace has been
    // supplied, then for the BatchProcessServlet to activate the deployment
    // context the servlet path is looked at to determine the namespace. So we
    // need to override the servlet path
    if (uri.getAction().equals("batch") && uri.getNamespace().length() > 0)
      batchServletPathOverride = request.getServletPath() + "/" + URLUTF8Encoder.encode(uri.getNamespace());
    else
      // use the unmodified servlet path
      batchServletPathOverride = null;
  }

  /**
   * Package-private, so only code in this package can replace the identity after construction.
   */
  void setAuthenticatedIdentity(String authIdentity)
  {
    this.authenticatedIdentity = authIdentity;
  }

  public String getAuthenticatedIdentity()
  {
    return this.authenticatedIdentity;
  }

  public String getDeploymentNamespace()
  {
    return uri.getNamespace();
  }

  public String getServiceName()
  {
    return uri.getAction();
  }

  public String getVirtualContextPath()
  {
    return virtualContextPath;
  }

  public String getServerURL()
  {
    return serverURL;
  }

  @Override
  public String getServletPath()
  {
    return batchServletPathOverride != null ? batchServletPathOverride : super.getServletPath();
  }

  public URI getOPAURI()
  {
    return uri;
  }
}
