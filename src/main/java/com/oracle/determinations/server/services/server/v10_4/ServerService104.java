/*
 * Defines version 10.4 of the server meta-information SOAP service at endpoint /server/soap/10.4,
 * in the 10.4 types namespace. getInstance creates a context-bound instance through the protected
 * constructor. That constructor registers three actions and attaches a WSDL rendered from the 10.4
 * templates. Only the list-rulebases handler is a 10.4 class; server info and rulebase loading
 * reuse the 10.2 action classes with their SOAP action URIs.
 */
package com.oracle.determinations.server.services.server.v10_4;

import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.plugins.DSServicePluginInitArgs;
import com.oracle.determinations.server.services.AbstractNativeService;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.TemplatedWsdl;
import com.oracle.determinations.server.services.server.v10_2.GetServerInfoAction102;
import com.oracle.determinations.server.services.server.v10_2.LoadRulebaseAction102;

/**
 * The Server service providing meta-information about
 * the rule engine.
 * It is version 10.4.
 */
public class ServerService104
extends AbstractNativeService
implements  NativeService 
{
  public static final String WSDL_TEMPLATE = 
    "10.4/server.wsdl.vm";
  public static final String WSDL_TYPES_TEMPLATE = 
    "10.4/server.xsd.vm";

  public static final String NAME         = "odsServer104";
  public static final String NAMESPACE    =
    "http://oracle.com/determinations/server/10.4/server/types";
  public static final String ENDPOINT   = 
    "/server/soap/10.4";

  public ServerService104()
  {
    super();
  }

  /**
   * Protected constructor.
   */
  protected ServerService104(DSServletContext ctx)
  {
    super(
      NAME,
      null,
      ctx,
      NAMESPACE,
      ENDPOINT);
    // Reuses the 10.2 action class unchanged, so the server-info response has the same content in
    // both service versions.
    super.addAction(
      GetServerInfoAction102.ACTION,
      GetServerInfoAction102.class);
    // The 10.4 list action adds the version, build time and policy-modeling version to each
    // rulebase entry.
    super.addAction(
      ListRulebasesAction104.ACTION,
      ListRulebasesAction104.class);
    super.addAction(
      LoadRulebaseAction102.ACTION,
      LoadRulebaseAction102.class);
    super.wsdl = new TemplatedWsdl(this, WSDL_TEMPLATE, WSDL_TYPES_TEMPLATE);
  }

  @Override
  public DSServicePlugin getInstance(DSServicePluginInitArgs args)
  {
    // Each call returns a new instance bound to the servlet context carried by the init arguments.
    return(new ServerService104(args.getServletContext()));
  }
}
