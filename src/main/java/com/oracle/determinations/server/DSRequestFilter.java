package com.oracle.determinations.server;

import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.authentication.AuthenticationStatus;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.configuration.RuntimeDeployments;
import com.oracle.determinations.util.multitenant.OPACloudTenancy;
import com.oracle.determinations.util.multitenant.TenancyProvider;
import com.oracle.determinations.util.multitenant.Tenant;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  Environment-specific request filtering/authentication.
 */
public class DSRequestFilter implements Filter
{
  private static final Logger LOGGER = LogManager.getLogger(DSRequestFilter.class);
  /**
   * Set once from the "service.cloud" init parameter. A missing value, or any value other than
   * "true" ignoring case, gives false.
   */
  private boolean isServiceCloudDeployment = false;

  @Override
  public void init(FilterConfig filterConfig) throws ServletException
  {
    // Adapt behaviour if we're running on the service cloud
    this.isServiceCloudDeployment = Boolean.parseBoolean(filterConfig.getServletContext().getInitParameter("service.cloud"));
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
  {
    try
    {
      HttpServletRequest httpRequest = (HttpServletRequest) request;

      LOGGER.debug("Filtering request: requestURI="+httpRequest.getRequestURI());

      TenancyProvider tenancyProvider = OPACloudTenancy.getTenancyProvider();
      // for the on-premise cloud, auto-discover the oracle hub if it isn't configured, using
      // sensible defaults. Needs to be at least a URL path root for a Determinations Server
      tenancyProvider.autoDiscoverHub((HttpServletRequest) request);

      Tenant tenant = tenancyProvider.getTenantForRequest((HttpServletRequest) request);
      RuntimeConfigurationProvider configProvider = tenancyProvider.getRuntimeConfigurationForTenant(tenant.getName());

      RuntimeDeployments deployments = configProvider.getDeployments();
      // Makes the path relative to the context, e.g. "/app/a/b" with context "/app" gives "/a/b".
      String uriString = httpRequest.getRequestURI().substring(httpRequest.getContextPath().length());
      URI requestURI = URI.fromDeterminationsServerURL(uriString, httpRequest.getQueryString(), deployments.getNamespaces());

      // The parsed action must be non-null, or this line throws and the request gets a 500.
      boolean isInterviewRequest = requestURI.getAction().equals("interview");
      RuntimeConfigurationProperties config = configProvider.getRuntimeConfiguration();
      boolean forbidden;

      // Hard block for legacy Determinations Server runtime if access via Data Services (e.g. SOAP interface) has been disabled
      if (!isServiceCloudDeployment)
        // Not running on the service cloud
        forbidden = false;
      else
      if (isInterviewRequest)
        // If the web interface has been disabled, hard block automatically
        forbidden = config.isSessionsDisabled();
      else
        // If the web interface has been disabled and the ASSESS API has been disabled, hard block automatically
        forbidden = config.isSessionsDisabled() && !config.isAssessAPIEnabled();

      // Blocked requests get a 403 before authentication runs.
      if (forbidden)
      {
        LOGGER.info("URI '"+httpRequest.getRequestURI()+"' forbidden because the runtime has been disabled for this type of access");
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }

      DSSecurityProvider securityProvider = new DSSecurityProvider(configProvider, requestURI, httpRequest);
      // The chain receives the security provider's request, not the original one.
      if (securityProvider.getAuthStatus() == AuthenticationStatus.OK)
        chain.doFilter(securityProvider.getAuthenticatedRequest(), response);
      else
        securityProvider.handleAuthErrorResponse((HttpServletResponse) response);
    }
    catch (Exception e)
    {
      // Also catches exceptions from downstream filters and servlets. A response already
      // committed keeps what was sent, as sendError would throw IllegalStateException.
      LOGGER.error("Internal server error", e);
      HttpServletResponse httpResp = (HttpServletResponse) response;
      if (!httpResp.isCommitted())
        httpResp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  @Override
  public void destroy()
  {
    // no-op
  }
}
