package com.oracle.determinations.server.services.server;

import com.oracle.determinations.server.services.NativeService;

/**
 * Holds only static constants and helpers; the private constructor stops it from being
 * instantiated.
 */
public final class ServerServiceUtils
{
  /**
   * Used as the API namespace suffix to construct the SOAP
   * namespaces for each request action
   */
  public static final String BASE_NS_ENDPOINT = "/server/types"; //$NON-NLS-1$

  /**
   * Used as the base URL suffix for all server SOAP actions
   */
  public static final String BASE_ENDPOINT = "/server/soap"; //$NON-NLS-1$

  /**
   * Used as the base service name
   */
  public static final String BASE_NAME = "odsServer"; //$NON-NLS-1$

  /**
   * Private default ctor to prevent instantiations
   */
  private ServerServiceUtils()
  {
    // No-op
  }


  /**
   * Constructs the SOAP Action name as the service's target
   * namespace with the given action as a suffix.
   * <p>
   * The given {@link NativeService} indicates the specific
   * version for which the SOAP Action header is to be
   * generated.
   *
   * @param parent The parent composing service
   * @param nameSuffix The suffix to append to the namespace (and will be equivalent to the SOAP Action)
   * @return A complete URI for a SOAP Action namespace
   */
  public static String makeSOAPActionName(NativeService parent,
                                          String nameSuffix)
  {
    String soapAction = "http://oracle.com/determinations/server/" +
                         parent.getVersion() +
                         BASE_NS_ENDPOINT + "/" + nameSuffix;

    return soapAction;
  }


  /**
   * Returns the complete URI suffix for the given deployment and
   * version to be used in the WSDL definition for this service
   * and in SOAP requests
   *
   * @param deploymentNamespace The target deployment rulebase
   * @param version The requested API version
   * @return The suffix for the given server service instance
   */
  public static String makeServiceEndpoint(String deploymentNamespace,
                                           String version)
  {
    // Existence of deployment namespace determined if we append anything
    String endpoint = deploymentNamespace.length() > 0 ? ("/" + deploymentNamespace) : ""; //$NON-NLS-1$ //$NON-NLS-2$

    // Example: namespace "" and version "12.2" give "/server/soap/12.2", while namespace "abc"
    // gives "/abc/server/soap/12.2". A null namespace throws NullPointerException.
    endpoint += (BASE_ENDPOINT + "/" + version); //$NON-NLS-1$

    return endpoint;
  }

}
