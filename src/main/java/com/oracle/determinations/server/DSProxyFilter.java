package com.oracle.determinations.server;

import com.oracle.determinations.server.soap.SoapWriter;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.web.util.WebUtil;
import com.oracle.determinations.util.configuration.RuntimeActiveDeployment;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.configuration.RuntimeDeployments;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.multitenant.OPACloudTenancy;
import com.oracle.determinations.util.multitenant.TenancyProvider;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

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
 *  Proxies compatibility interface requests to the configured proxy URL;
 *  all other requests are passed on down the filter chain.
 */

public class DSProxyFilter implements Filter
{
  /**
   * 5 * 60 * 1000 = 300000 ms. This limits reads only; the connect timeout stays at the default.
   */
  private static final int CONNECTION_READ_TIMEOUT = 5 * 60 * 1000;

  private static final Logger log = LogManager.getLogger(DSProxyFilter.class);

  static final String COMPAT_INTERVIEW_SESSION_KEY = "opa.ods.isCompatibilityInterview";

  private String proxyContextPath = null;           // url path to base 11g interview service
  private String debugProxyURL = null;              // used in simple debugging scenarios


  @Override
  public void init(FilterConfig filterConfig) throws ServletException
  {
    // If the debug URL is set, the compatibility URL is neither read nor required. Init fails only
    // when both are missing.
    this.debugProxyURL = filterConfig.getServletContext().getInitParameter("dev.debug.proxy.url");

    // use this if we're not proxying to an external server
    if (debugProxyURL == null)
    {
      proxyContextPath = filterConfig.getServletContext().getInitParameter("compatibility.proxy.url");
      if (proxyContextPath == null)
        throw new IllegalStateException("No proxy url defined in servlet context!");
    }
  }

  @Override
  public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException
  {
    try
    {
      HttpServletRequest request = (HttpServletRequest) req;
      DSProxyResponse response = new DSProxyResponse((HttpServletResponse) resp);

      TenancyProvider tenantProvider = OPACloudTenancy.getTenancyProvider();
      // for the on-premise cloud, auto-discover the oracle hub if it isn't configured, using
      // sensible defaults. Needs to be at least a URL path root for a Determinations Server
      tenantProvider.autoDiscoverHub(request);

      RuntimeConfigurationProvider configProvider = tenantProvider.getRuntimeConfigurationForTenant(tenantProvider.getTenantForRequest(request).getName());
      RuntimeDeployments deployments = configProvider.getDeployments();
      // Makes the path relative to the application, e.g. "/app/a/b" with context "/app" gives
      // "/a/b".
      String uriString = request.getRequestURI().substring(request.getContextPath().length());
      URI uri = URI.fromDeterminationsServerURL(uriString, request.getQueryString(), deployments.getNamespaces());

      if (isCompatibilityRequest(request, uri, deployments))
      {
        StringBuffer proxyURL = new StringBuffer();
        if (debugProxyURL != null)
        {
          // The debug URL is used as the prefix on its own, without the proxy context path.
          proxyURL.append(debugProxyURL).append(uriString);
        }
        else
        {
          // use http protocol since we're proxying to ourselves
          proxyURL.append("http://").append(WebUtil.formatHostName(request.getLocalAddr(), request.getLocalPort())).append(this.proxyContextPath).append(uriString);
        }

        // An empty query string adds no '?'.
        if (request.getQueryString() != null && request.getQueryString().length() > 0)
          proxyURL.append('?').append(request.getQueryString());

        try
        {
          HttpURLConnection connection = makeConnection(proxyURL.toString(), request.getMethod());

          // copy all headers (except content-length)
          Enumeration<?> reqHeaders = request.getHeaderNames();
          while (reqHeaders.hasMoreElements())
          {
            String name = (String) reqHeaders.nextElement();
            String value = request.getHeader(name);

            // Content-Length is left to the connection, which sets it from the bytes written
            // below.
            if (!"Content-Length".equalsIgnoreCase(name))
            {
              connection.setRequestProperty(name, value);
            }
          }

          // if this is a post, read request body
          if (request.getMethod().equals("POST"))
          {
            // Set after the header copy, so it replaces any Content-Type the client sent.
            connection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
            // The whole body is held in memory before it is forwarded.
            byte[] postData = StreamUtils.readAll(request.getInputStream());
            try (OutputStream os = connection.getOutputStream())
            {
              os.write(postData);
              os.flush();
            }
          }

          // now submit the request using the connection to the proxy server,
          // and read back the response
          int responseCode = connection.getResponseCode();
          if (responseCode < 0)
            responseCode = HttpServletResponse.SC_OK;   // getResponseCode() returns -1 if no valid code can be read

          // Keeps only the first value of each header. The null key is the HTTP status line and is
          // skipped.
          HashMap<String, String> headers = new HashMap<String, String>(2);
          for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet())
          {
            if (entry.getKey() == null)
              continue;

            // in the case of a soap fault, the headers may contain multiple values.
            headers.put(entry.getKey(), entry.getValue().get(0));
          }

          // need to force SOAPAction header for compatibility interface
          String soapAction = getSOAPAction(request);
          if (soapAction != null)
            headers.put("SOAPAction", String.format("\"%s\"", getSOAPAction(request)));

          if (responseCode != HttpServletResponse.SC_OK)
          {
            // For non-200 codes the body is read from the error stream, because getInputStream
            // throws for error statuses.
            byte[] errorData = StreamUtils.readAll(connection.getErrorStream());
            writeResponse(response, responseCode, errorData, headers);
          }
          else
          {
            byte[] responseData = StreamUtils.readAll(connection.getInputStream());
            writeResponse(response, responseCode, responseData, headers);
          }
        }
        catch (Exception ex)
        {
          // Any proxy failure becomes a SOAP fault with status 500. No upstream headers are
          // copied.
          log.error("Error creating proxy connection to "+proxyURL.toString()+": "+ex.getMessage(), ex);
          // format a soap:fault response
          XMLStringBufferWriter xmlBody = SoapWriter.writeSoapFault("typ", ex);
          HashMap<String, String> namespaces = new HashMap<>(1);
          namespaces.put("typ", "http://oracle.com/determinations/server");
          String errorXml = SoapWriter.writeSoapPacket("en_US", TimeZone.getDefault(), namespaces, xmlBody);
          writeResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        errorXml.getBytes(StandardCharsets.UTF_8), new HashMap<String, String>(0));
        }
      }
      else
      {
        // not a compatibility interface request, so chain to the next filter
        chain.doFilter(request, response);
      }
    }
    catch (Exception e)
    {
      // Also catches exceptions thrown further down chain.doFilter. A response already
      // committed keeps what was sent, as sendError would throw IllegalStateException.
      log.error("Internal server error", e);
      HttpServletResponse httpResp = (HttpServletResponse) resp;
      if (!httpResp.isCommitted())
        httpResp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Status and headers must be set before the body is written, because writing commits the
   * response. Each key is set once, which replaces any earlier value.
   */
  private void writeResponse(HttpServletResponse response, int responseCode, byte[] content, Map<String, String> headers)
  {
    response.setStatus(responseCode);

    // headers - TODO this needs to be rejigged to handle multiple headers
    // correctly, using an Iterator approach against response.getHeaderNames()
    for (Map.Entry<String, String> entry : headers.entrySet())
    {
      response.setHeader(entry.getKey(), entry.getValue());
    }

    try (OutputStream os = response.getOutputStream())
    {
      os.write(content);
      os.flush();
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }

  /**
   * doOutput is true for every method, but getOutputStream is only called for POST; calling it on
   * a GET would turn the request into a POST.
   */
  HttpURLConnection makeConnection(String proxyURL, String method)
  {
    try
    {
      URL url = new URL(proxyURL);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod(method);
      connection.setReadTimeout(CONNECTION_READ_TIMEOUT);
      connection.setDoInput(true);
      connection.setDoOutput(true);
      return connection;
    }
    catch (IOException ex)
    {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * True only for answer, interview or assess actions on a rulebase whose deployment runtime is
   * exactly "12.2.16". Queries with "wsdl" or "WSDL" are excluded.
   */
  private static boolean isCompatibilityRequest(HttpServletRequest request, URI uri, RuntimeDeployments deployments)
  {
    // WSDL requests are never proxied; only answer, interview and assess
    // requests for a 12.2.16 deployment are
    if (uri.getRulebase() != null && !uri.hasQueryParam("wsdl") && !uri.hasQueryParam("WSDL"))
    {
      if ("answer".equals(uri.getAction()) || "interview".equals(uri.getAction()) || "assess".equals(uri.getAction()))
      {
        RuntimeActiveDeployment deployment = deployments.getDeployment(uri.getRulebase(), uri.getNamespace());
        return (deployment != null && deployment.getRuntimeVersion().equals("12.2.16"));
      }
    }

    return false;
  }

  /** Strip the quotes from the SOAPAction header */
  private static String getSOAPAction(HttpServletRequest request)
  {
    String soapAction = request.getHeader("SOAPAction");
    if (soapAction != null)
    {
      if (soapAction.startsWith("\""))
        soapAction = soapAction.substring(1);

      if (soapAction.endsWith("\""))
        soapAction = soapAction.substring(0, soapAction.length() - 1);
    }

    return soapAction;
  }

  @Override
  public void destroy()
  {
    // no-op
  }

}
