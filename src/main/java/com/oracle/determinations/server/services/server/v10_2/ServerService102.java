/*
 * Defines version 10.2 of the server meta-information SOAP service at endpoint /server/soap/10.2.
 * getInstance builds a working instance through the protected constructor. That constructor
 * registers the get-server-info, list-rulebases and load-rulebase actions against their SOAP
 * action URIs. It also attaches a WSDL rendered from the two 10.2 templates.
 */
package com.oracle.determinations.server.services.server.v10_2;

import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.plugins.DSServicePluginInitArgs;
import com.oracle.determinations.server.services.AbstractNativeService;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.TemplatedWsdl;

/**
 * The Server service providing meta-information about
 * the rule engine.
 * It is version 10.2.
 */
public class ServerService102
extends AbstractNativeService
implements  NativeService 
{
  public static final String WSDL_TEMPLATE = 
    "10.2/server.wsdl.vm";
  public static final String WSDL_TYPES_TEMPLATE = 
    "10.2/server.xsd.vm";

  public static final String NAME         = "odsServer102";
  public static final String NAMESPACE    =
    "http://oracle.com/determinations/server/10.2/server/types";
  public static final String ENDPOINT   = 
    "/server/soap/10.2";

  public ServerService102()
  {
    super();
  }

  /**
   * Protected constructor.
   */
  protected ServerService102(DSServletContext ctx)
  {
    super(
      NAME,
      null,
      ctx,
      NAMESPACE,
      ENDPOINT);
    // Each action is registered by class against its SOAP action URI, so the URI a request carries
    // selects its handler.
    super.addAction(
      GetServerInfoAction102.ACTION,
      GetServerInfoAction102.class);
    super.addAction(
      ListRulebasesAction102.ACTION,
      ListRulebasesAction102.class);
    super.addAction(
      LoadRulebaseAction102.ACTION,
      LoadRulebaseAction102.class);

    // The WSDL and its types schema are both rendered from the 10.2 templates named above.
    super.wsdl = 
      new TemplatedWsdl(this, WSDL_TEMPLATE, WSDL_TYPES_TEMPLATE);
  }

  @Override
  public DSServicePlugin getInstance(DSServicePluginInitArgs args)
  {
    // Each call yields a new service bound to the servlet context taken from the init arguments.
    return(new ServerService102(args.getServletContext()));
  }
}
