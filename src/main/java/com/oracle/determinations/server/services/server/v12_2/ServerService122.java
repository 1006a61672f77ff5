package com.oracle.determinations.server.services.server.v12_2;

import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.services.AbstractNativeService;
import com.oracle.determinations.server.services.NativeService;

import java.util.TimeZone;

/**
 * Implementation of the NativeService interface for the ODS Server v12.2 release.
 */
public final class ServerService122 extends AbstractNativeService implements NativeService
{
  public  static final String   WSDL_TEMPLATE       = "12.2/server.wsdl.vm"; //$NON-NLS-1$
  public  static final String[] WSDL_TYPES_TEMPLATE = { "12.2/server.xsd.vm" }; //$NON-NLS-1$
  public  static final String   VERSION             = "12.2";                                                        //$NON-NLS-1$
  public  static final String   NAME                = "odsServer122";                                                //$NON-NLS-1$
  /**
   * Must match the URI makeSOAPActionName builds for VERSION, minus the action suffix; change the
   * two together.
   */
  public  static final String   NAMESPACE           = "http://oracle.com/determinations/server/12.2/server/types";   //$NON-NLS-1$

  private final String serviceURL;
  private final String name;


  /**
   * deploymentNamespace must be non-null; an empty string gives the plain service name.
   */
  public ServerService122(DSServletContext ctx,String serviceURL,String deploymentNamespace)
  {
    // No parent service
    super(null,ctx);

    this.serviceURL = serviceURL;
    this.name       = makeServiceName(deploymentNamespace);

    // Registers the two actions this service exposes. Their SOAP Actions are derived from this
    // service's version.
    addAction(GetServerInfoAction122.class);
    addAction(ListRulebasesAction122 .class);
  }


  /**
   * {@inheritDoc}
   */
  public String getName()
  {
    return this.name;
  }


  /**
   * {@inheritDoc}
   */
  public String getTargetNamespace()
  {
    return NAMESPACE;
  }


  /**
   * {@inheritDoc}
   */
  public String getVersion()
  {
    return VERSION;
  }


  /**
   * {@inheritDoc}
   */
  public String getURL()
  {
    return this.serviceURL;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  protected String getWsdlTemplate()
  {
    return WSDL_TEMPLATE;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  protected String[] getXSDTemplates()
  {
    return WSDL_TYPES_TEMPLATE;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public TimeZone getTimeZone()
  {
    // Uses the JVM default time zone, not a per-rulebase zone.
    return TimeZone.getDefault();
  }


  /**
   * Returns the name of the API service based on the given
   * deployment namespace
   *
   * @param deploymentNamespace The deployment rulebase
   * @return A service name for the server service for the given deployment
   */
  public static String makeServiceName(String deploymentNamespace)
  {
    // Example: "" gives "odsServer122" and "abc" gives "odsServer122_abc"; null throws
    // NullPointerException.
    return NAME + (deploymentNamespace.length() > 0 ? "_" + deploymentNamespace : "");                                                   //$NON-NLS-1$    //$NON-NLS-2$ //$NON-NLS-3$
  }
}
