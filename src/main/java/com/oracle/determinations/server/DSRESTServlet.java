/*
 * A REST servlet whose hooks each look up the current tenant's DSRESTServletTenant through
 * TenantSingletons and call the matching method on it. Each tenant object builds a
 * DSServletContext from that tenant's runtime configuration and creates an OnRequestEvent
 * dispatcher with every DSEventHandler plugin registered. Servlet destroy tears down the tenant
 * objects that already exist, then calls the superclass. Authorized identities are read by casting
 * the request to DSRequest, so requests must already be wrapped as DSRequest when they reach this
 * servlet.
 */
package com.oracle.determinations.server;

import com.oracle.determinations.server.plugins.ServletContextRegisterArgs;
import com.oracle.determinations.server.plugins.events.DSEventHandler;
import com.oracle.determinations.server.plugins.events.OnRequestEvent;
import com.oracle.determinations.server.plugins.events.OnRequestEventHandler;
import com.oracle.determinations.util.authentication.RuntimeSecurityProvider;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.multitenant.OPACloudTenancy;
import com.oracle.determinations.util.multitenant.Tenant;
import com.oracle.determinations.util.multitenant.TenantSingletons;
import com.oracle.determinations.util.plugins.PluginRegistry;
import com.oracle.determinations.util.plugins.events.EventDispatcher;
import com.oracle.determinations.web.rest.APIResource;
import com.oracle.determinations.web.rest.RESTHttpServlet;
import com.oracle.determinations.web.rest.ex.RESTException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;
import com.oracle.determinations.web.rest.ex.RESTUnauthorizedException;
import com.oracle.determinations.web.util.CORSWhiteListHandler;

import java.util.HashMap;
import java.util.Objects;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DSRESTServlet extends RESTHttpServlet
{
  private static final long serialVersionUID = 1L;

  private static final Logger LOGGER = LogManager.getLogger(DSRESTServlet.class);

  /**
   * Holds one tenant's context and event dispatcher; destroy sets both fields back to null.
   */
  public static class DSRESTServletTenant
  {
    private DSServletContext servletContext = null;
    private EventDispatcher eventDispatcher = null;

    public DSRESTServletTenant(Tenant tenant)
    {
      LOGGER.info("Initialising servlet");
      if (this.servletContext == null)
      {
        this.servletContext = new DSServletContext(OPACloudTenancy.getTenancyProvider().getRuntimeConfigurationForTenant(tenant.getName()));

        // Create Plugin EventDispatcher
        PluginRegistry pluginRegistry = this.servletContext.getPluginRegistry();

        // Maps each event type to its handler interface; only OnRequestEvent is wired here.
        HashMap<Class<?>, Class<?>> eventsAndHandlers = new HashMap<>(1);
        eventsAndHandlers.put(OnRequestEvent.class,    OnRequestEventHandler.class);

        this.eventDispatcher = new EventDispatcher(eventsAndHandlers);

        // Load all Event Handlers
        ServletContextRegisterArgs args = new ServletContextRegisterArgs(this.servletContext);
        // Every plugin is given args wrapping this tenant's servlet context.
        for (DSEventHandler handler : pluginRegistry.instantiatePlugins(DSEventHandler.class, args))
          this.eventDispatcher.registerHandler(handler);
      }

    }

    public void destroy()
    {
      // The lock and the null check together make any destroy after the first do nothing.
      synchronized (this)
      {
        LOGGER.info("Destroying servlet");

        if (this.servletContext != null)
        {
          this.servletContext.destroy();
          this.servletContext = null;

          // Handlers are deregistered before the dispatcher reference is dropped.
          this.eventDispatcher.deregisterHandlers(OnRequestEventHandler.class);
          this.eventDispatcher = null;
        }
      }
    }

    protected APIResource getApiResource(String servletPath)
    {
      // servletPath is not consulted; the "batch" resource is returned for every path.
      return this.servletContext.getRESTRegistry().getApiResource("batch");
    }

    protected RESTException getRESTException(Exception ex)
    {
      LOGGER.debug("Converting exception '"+ex.getClass().getSimpleName()+"' to REST exception. Message: '"+ex.getMessage()+"'");

      // REST exceptions pass through unchanged; any other becomes an internal server error
      // carrying only the message.
      if (ex instanceof RESTException)
      {
        return (RESTException) ex;
      }
      return new RESTInternalServerException(ex.getMessage());
    }

    protected boolean isAllowedRequestOrigin(String requestOrigin)
    {
      // A null origin throws NullPointerException instead of being treated as not allowed.
      Objects.requireNonNull(requestOrigin);

      // A new handler is built from this tenant's configured whitelist on each call.
      CORSWhiteListHandler whiteListHandler = new CORSWhiteListHandler(this.servletContext.getConfig().getDetSvrCORSWhitelist());

      return whiteListHandler.whitelistMatch(requestOrigin);
    }


    String generateBearerToken(String clientId, String clientSecret)
    {
      try
      {
        RuntimeSecurityProvider provider = servletContext.getConfigProvider().getSecurityProvider();
        // Tokens are issued for the ASSESS_SERVICES deployment service only.
        return provider.generateBearerToken(clientId, clientSecret, DeploymentService.ASSESS_SERVICES);
      }
      catch (Exception ex)
      {
        LOGGER.error("Error attempting to generate a bearer token", ex);
        // Any failure becomes a basic-auth unauthorized error, and the cause is only logged.
        throw new RESTUnauthorizedException("Login failed", RESTUnauthorizedException.UnauthorizedReason.BasicAuthFailed);
      }
    }

    String getAuthURL(boolean forDoco, HttpServletRequest request)
    {
      // The documentation form returns a fixed placeholder host.
      if (forDoco)
        return "https://{your_site_interface}/opa-hub/api/12.2.17/auth";

      final String url = request.getRequestURL().toString();

      // Ensure that we 'top out' at '/determinations-server' in the URL, or at the host when that segment is absent
      int end = url.indexOf("/determinations-server");
      if (end < 0)
        end = url.length() - request.getRequestURI().length();
      return url.substring(0, end) + "/opa-hub/api/12.2.17/auth";
    }
  }


  @Override
  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);
  }

  @Override
  public void destroy()
  {
    // Destroy all tenants
    for (DSRESTServletTenant tenant : TenantSingletons.getExistingSingletons(DSRESTServletTenant.class))
      tenant.destroy();

    super.destroy();
  }

  @Override
  protected APIResource getApiResource(String servletPath)
  {
    // The tenant is resolved for each call, so one servlet instance serves every tenant.
    return TenantSingletons.getTenantSingleton(DSRESTServletTenant.class).getApiResource(servletPath);
  }

  @Override
  protected int getNewTokenExpirySeconds()
  {
    // 30 mins
    return 30*60;
  }

  @Override
  protected String getClientCredentialAuthToken(String clientId, String clientSecret) throws RESTException
  {
    return TenantSingletons.getTenantSingleton(DSRESTServletTenant.class).generateBearerToken(clientId, clientSecret);
  }

  @Override
  protected String getAuthorizedUserId(HttpServletRequest request, String bearerToken) throws RESTException
  {
    // The bearer token is ignored, and a request that is not a DSRequest throws
    // ClassCastException.
    return ((DSRequest) request).getAuthenticatedIdentity();
  }

  @Override
  protected RESTException getRESTException(Exception ex)
  {
    return TenantSingletons.getTenantSingleton(DSRESTServletTenant.class).getRESTException(ex);
  }

  @Override
  protected boolean isAllowedRequestOrigin(String requestOrigin)
  {
    return TenantSingletons.getTenantSingleton(DSRESTServletTenant.class).isAllowedRequestOrigin(requestOrigin);
  }

  @Override
  protected String getAuthURL(boolean forDoco, HttpServletRequest request)
  {
    return TenantSingletons.getTenantSingleton(DSRESTServletTenant.class).getAuthURL(forDoco, request);
  }
}
