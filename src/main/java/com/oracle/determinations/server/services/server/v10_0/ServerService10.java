package com.oracle.determinations.server.services.server.v10_0;

import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.plugins.DSServicePluginInitArgs;
import com.oracle.determinations.server.services.AbstractNativeService;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.TemplatedWsdl;

/**
 * The Determinations Server 10.0 Web-Service
 */
public class ServerService10 extends AbstractNativeService implements NativeService
{
  /** The location of the WSDL template */
  public static final String WSDL_TEMPLATE  = "10.0/server.wsdl.vm";

  /** The location of the WSDL types template */
  public static final String WSDL_TYPES_TEMPLATE  = "10.0/server.xsd.vm";
  
  /** The name of this plugin */
  public static final String NAME    = "odsServer10";

  /** The service's xml namespace */
  public static final String NAMESPACE = "http://oracle.com/determinations/server/10.0/server/types";

  /** The service's endpoint */
  public static final String ENDPOINT = "/server/soap/10.0";

  /**
   * Empty (plugin) Constructor.
   */
  public ServerService10()
  {
    // Do nothing
  }

  /**
   * Create a new Server Service
   *
   * @param args the plugin initialisation arguments
   */
  private ServerService10(DSServicePluginInitArgs args)
  {
    // A fixed namespace and endpoint, so unlike the interview services there is a single server
    // service regardless of rulebase.
    super(NAME, args.getRulebase(), args.getServletContext(), NAMESPACE, ENDPOINT);

    // Each action is keyed by its own fixed ACTION URI, so renaming an ACTION constant changes the
    // key it is registered under.
    super.addAction(GetVersionAction10.ACTION, GetVersionAction10.class);
    super.addAction(ListRulebasesAction10.ACTION, ListRulebasesAction10.class);
    super.addAction(LoadRulebaseAction10.ACTION, LoadRulebaseAction10.class);

    // Not wrapped in a try/catch, so any exception from WSDL generation propagates out of
    // getInstance unchanged.
    wsdl = new TemplatedWsdl(this, WSDL_TEMPLATE, WSDL_TYPES_TEMPLATE);
  }
  

  /* (non-Javadoc)
   * @see com.oracle.determinations.server.plugins.DSServicePlugin#getInstance(com.oracle.determinations.server.plugins.DSServicePluginInitArgs)
   */
  @Override
  public DSServicePlugin getInstance(DSServicePluginInitArgs args)
  {
    // Each call builds a fully set-up instance. The no-arg instance registers no actions and no
    // WSDL, so it only serves as the factory.
    return new ServerService10(args);
  }
}
