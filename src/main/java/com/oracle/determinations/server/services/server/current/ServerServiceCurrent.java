package com.oracle.determinations.server.services.server.current;

import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.plugins.DSServicePluginInitArgs;
import com.oracle.determinations.server.services.server.v10_4.ServerService104;

/**
 * An "Alias"
 */
public class ServerServiceCurrent extends ServerService104
{
  /** The service's xml Types namespace */
  public static final String BASE_NS_ENDPOINT = "/server/types";
  /** The service's endpoint */
  public static final String BASE_ENDPOINT = "/server/soap";

  /** The service's id */
  public static final String NAME = "odsServer";

  /**
   * Empty (plugin) Constructor.
   */
  public ServerServiceCurrent()
  {
    // Do nothing
  }

  /**
   * Create a new Server Service
   *
   * @param servletContext the server's servlet context
   */
  private ServerServiceCurrent(DSServletContext servletContext)
  {
    // Private, so instances come only from getInstance.
    super(servletContext);
  }

  /* (non-Javadoc)
   * @see com.oracle.determinations.server.plugins.DSServicePlugin#getInstance(com.oracle.determinations.server.plugins.DSServicePluginInitArgs)
   */
  @Override
  public DSServicePlugin getInstance(DSServicePluginInitArgs args)
  {
    // Only the servlet context is passed on; the rulebase in args is not used by this service.
    return new ServerServiceCurrent(args.getServletContext());
  }

  /* (non-Javadoc)
   * @see com.oracle.determinations.server.services.server.v10_4.ServerService104#getEndpoint()
   */
  @Override
  public String getEndpoint()
  {
    // Returns the unversioned path in place of the inherited one; all action handling still comes
    // from ServerService104.
    return BASE_ENDPOINT;
  }

  /* (non-Javadoc)
   * @see com.oracle.determinations.server.services.server.v10_4.ServerService104#getName()
   */
  @Override
  public String getName()
  {
    // Registered as "odsServer" so it does not clash with the plugin name of the versioned parent.
    return NAME;
  }
}
