/*
 * Serves rulebases compiled to client-side JavaScript over HTTP GET. The servlet only delegates:
 * each request goes to a per-tenant DSEmbedJSServletTenant from TenantSingletons, which holds that
 * tenant's service context, its first DSRESTSecurityProvider plugin and a cache of compiled
 * output. A request names the rulebase in its path and may be checked for Basic or Bearer
 * authorization. If no cached copy is still alive, the deployed rulebase is read, upgraded and
 * compiled. The JavaScript is returned with an ETag, so a client holding unchanged content gets
 * 304 instead.
 */
package com.oracle.determinations.server;

import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.FilesContainerWithZip;
import com.oracle.determinations.engine.clientjs.JSRuleCompiler;
import com.oracle.determinations.interview.engine.RulebaseIdentifier;
import com.oracle.determinations.interview.engine.RulebaseInfo;
import com.oracle.determinations.interview.engine.RulebaseInfoStream;
import com.oracle.determinations.interview.engine.RulebaseService;
import com.oracle.determinations.interview.engine.exceptions.RulebaseNotFoundException;
import com.oracle.determinations.server.instrumentation.EmbedJSRequestEvent;
import com.oracle.determinations.server.plugins.DSRESTSecurityProvider;
import com.oracle.determinations.server.plugins.DSRESTSecurityProviderInitArgs;
import com.oracle.determinations.upgrade.RulebaseUpgrader;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.InvalidBase64DataException;
import com.oracle.determinations.util.multitenant.OPACloudTenancy;
import com.oracle.determinations.util.multitenant.Tenant;
import com.oracle.determinations.util.multitenant.TenantSingletons;
import com.oracle.determinations.util.plugins.PluginRegistry;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationUtils;
import com.oracle.determinations.web.rest.ex.RESTUnauthorizedException;
import com.w3c.encoding.URLUTF8Encoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This servlet provides access to the embed JS compiled rulebases
 *
 */
public class DSEmbedJSServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;
  private static final Logger LOGGER = LogManager.getLogger(DSEmbedJSServlet.class);

  private static ServletContext servletContext = null;
  
  @Override
  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);
    
    servletContext = config.getServletContext();
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse resp)
          throws ServletException, IOException
  {
    // Tenant state lives in the singleton, not in the servlet, so one servlet instance serves
    // every tenant while each keeps its own cache and security plugin.
    DSEmbedJSServletTenant tenantServlet = TenantSingletons.getTenantSingleton(DSEmbedJSServletTenant.class);
    tenantServlet.doGet(request, resp);
  }

  public static class DSEmbedJSServletTenant
  {
    private DSRESTSecurityProvider securityPlugin = null;
    private DSServletContext dsCtx;

    /**
     * Keyed by the rulebase's canonical id; values are weak, so compiled bytes can be reclaimed
     * once no request holds them, and every access synchronizes on the map itself.
     */
    HashMap<String, WeakReference<CompiledEmbedJS>> compiledRulebases = new HashMap<>();

    public DSEmbedJSServletTenant(Tenant tenant)
    {
      dsCtx = new DSServletContext(OPACloudTenancy.getTenancyProvider().getRuntimeConfigurationForTenant(tenant.getName()));

      PluginRegistry pluginRegistry = dsCtx.getPluginRegistry();

      // When several plugins are found, only the first is used; with none, doGet skips the
      // authorization check.
      List<DSRESTSecurityProvider> plugins = pluginRegistry.instantiatePlugins(DSRESTSecurityProvider.class, new DSRESTSecurityProviderInitArgs(dsCtx));
      if (plugins.size() > 1)
        LOGGER.warn("multiple DSRESTSecurityProvider detected.");

      if (plugins.size() > 0) {
        securityPlugin = plugins.get(0);
      }
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse resp)
            throws ServletException, IOException
    {
      // Example: with context /ctx and URI /ctx/embedJS/Loan this yields /embedJS/Loan, which
      // splits into "", "embedJS", "Loan". Split drops trailing empty strings, so a trailing slash
      // still gives three parts, while an extra path segment changes the count and returns 404.
      String requestURI = request.getRequestURI().substring(request.getContextPath().length());
      String[] requestParts = requestURI.split("/");
      LOGGER.debug("request embedJS for " + requestURI);

      // expect embedJS/<name>
      if (requestParts.length != 3) {
        // use 404
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
      }

      // If the Admin mandates authorization, parse the authorization header
      if (securityPlugin != null && securityPlugin.isAuthorizationRequired(request)) {
        // A false result and any exception thrown during the check both become 403.
        try {
          if (!hasAuthorization(request)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
          }
        } catch (Exception ex) {
          // use 403
          resp.sendError(HttpServletResponse.SC_FORBIDDEN);
          return;
        }
      }

      // The segment is decoded before use as the rulebase name, both for the lookup and for the
      // compiled run function's name.
      String rulebaseName = URLUTF8Encoder.decode(requestParts[2]);
      try {
        RulebaseService rbService = dsCtx.getInterviewEngine().getRulebaseService();
        // Only rulebases deployed for embedded JavaScript are found here; a null result and a
        // RulebaseNotFoundException both end in 404.
        RulebaseInfo info = rbService.getRulebaseInfo(rulebaseName, RulebaseInfo.DEPLOYED_EMBEDJS);

        // no such rulebase, return 404
        if (info == null) {
          // use 404
          resp.sendError(HttpServletResponse.SC_NOT_FOUND);
          return;
        }

        // look if there is cached compiled embed JS
        RulebaseIdentifier identifier = info.getCanonicalIdentifier();

        WeakReference<CompiledEmbedJS> compiledRef = null;
        CompiledEmbedJS compiled = null;

        // lookup cached version
        synchronized (compiledRulebases) {
          // The lock covers only the lookup and compilation below runs unlocked, so two requests
          // can compile the same rulebase, and the later put replaces the earlier entry.
          compiledRef = compiledRulebases.get(identifier.id);
        }

        if (compiledRef != null) {
          // A cleared weak reference returns null, which leads to recompilation.
          compiled = compiledRef.get();
        }

        if (compiled == null) {
          RulebaseInfoStream stream = rbService.getResolver().findRulebase(identifier);

          FilesContainer rbContainer;
          // The zip stream is closed once its contents are in the container; the container is then
          // upgraded before compiling.
          try (InputStream rbStream = stream.getStream()) {
            rbContainer = new FilesContainerWithZip(rbStream);
          }

          //upgrade rulebase
          rbContainer = RulebaseUpgrader.upgradeRulebase(rbContainer);

          // compile
          String clientJavaScriptRulebaseFailure = "An error occurred which prevented the JavaScript Embedded Model from being generated";

          try {
            JSRuleCompiler compiler = new JSRuleCompiler();
            String compiledRules = compiler.compile(rbContainer.getFileStream("rulebase.xml"), JSRuleCompiler.getRunFunctionName(rulebaseName));

            compiled = new CompiledEmbedJS();
            // compute eTag
            compiled.data = compiledRules.getBytes(Charset.forName("utf-8"));
            // The ETag is the FNV-1a hash of the UTF-8 bytes in hexadecimal, wrapped in double
            // quotes, so identical compiled output gives the same tag.
            compiled.etag = "\"" + Long.toHexString(computeFNV64_1aHash(compiled.data)) + "\"";
          } catch (Exception ex) {
            // On failure compiled stays null, and the exception's message, when present, replaces
            // the generic text sent back with status 500.
            ex.printStackTrace();
            if (ex.getMessage() != null)
              clientJavaScriptRulebaseFailure = ex.getMessage();
          }

          if (compiled == null) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.setContentType("text/plain; charset=UTF-8");
            try (OutputStream os = resp.getOutputStream()) {
              os.write(clientJavaScriptRulebaseFailure.getBytes(Charset.forName("utf-8")));
            }
            return;
          }

          synchronized (compiledRulebases) {
            // Pruning starts only once the map holds more than 100 entries and drops only cleared
            // references, so the map can stay above 100 while entries are still reachable; the new
            // entry is added either way.
            if (compiledRulebases.size() > 100) {
              // remove all non-referenced entries
              ArrayList<String> itemsToClear = new ArrayList<>();
              for (Map.Entry<String, WeakReference<CompiledEmbedJS>> entry : compiledRulebases.entrySet()) {
                if (entry.getValue().get() == null)
                  itemsToClear.add(entry.getKey());
              }

              for (String key : itemsToClear) {
                compiledRulebases.remove(key);
              }
            }
            compiledRulebases.put(identifier.id, new WeakReference<>(compiled));
          }
        }

        InstrumentationUtils.log(dsCtx, new EmbedJSRequestEvent(request, rulebaseName));

        String ifNoneMatch = request.getHeader("If-None-Match");
        // Only an exact match with the quoted tag counts; a header listing several tags, or a weak
        // tag, gets the full body.
        if (ifNoneMatch != null && compiled.etag.equals(ifNoneMatch)) {
          resp.sendError(HttpServletResponse.SC_NOT_MODIFIED);
          return;
        }

        resp.setContentType("application/javascript; charset=UTF-8");
        resp.addHeader("ETag", compiled.etag);

        try (OutputStream os = resp.getOutputStream()) {
          os.write(compiled.data);
        }
      } catch (RulebaseNotFoundException ex) {
        // HTTP 404
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
    }

    /**
     * Returns false only when the header is absent or blank; for Basic and Bearer it returns true
     * once the security plugin call returns, and every other outcome throws
     * RESTUnauthorizedException.
     */
    private boolean hasAuthorization(HttpServletRequest request)
    {
      String authorization = request.getHeader("Authorization");
      if (authorization == null) {
        return false;
      }

      StringTokenizer authTokenizer = new StringTokenizer(authorization, " ");
      if (!authTokenizer.hasMoreTokens()) {
        return false;
      }
      switch (authTokenizer.nextToken()) {
        case "Basic":
          if (authTokenizer.hasMoreTokens()) {
            String clientIdSecret;
            try {
              clientIdSecret = new String(Base64.decode(authTokenizer.nextToken()), "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
              throw new RESTUnauthorizedException(
                      "Could not determine Authorization details: " + e.getMessage(), RESTUnauthorizedException.UnauthorizedReason.BasicAuthFailed);
            } catch (InvalidBase64DataException e) {
              throw new RESTUnauthorizedException(
                      "Could not determine Authorization details: credentials not encoded correctly", RESTUnauthorizedException.UnauthorizedReason.BasicAuthFailed);
            }
            // Splits at the first colon, so "app:pa:ss" gives client id "app" and secret "pa:ss";
            // a colon at index 0 or no colon at all is rejected.
            int delimIdx = clientIdSecret.indexOf(":");
            if (delimIdx > 0) {
              final String clientId = clientIdSecret.substring(0, delimIdx);
              final String clientSecret = clientIdSecret.substring(delimIdx + 1);
              securityPlugin.generateAuthenticatedSecurityToken(clientId, clientSecret);
              return true;
            } else {
              throw new RESTUnauthorizedException(
                      "Could not determine Authorization details: credentials not complete", RESTUnauthorizedException.UnauthorizedReason.BasicAuthFailed);
            }
          } else {
            throw new RESTUnauthorizedException(
                    "Could not determine Authorization details: credentials missing", RESTUnauthorizedException.UnauthorizedReason.BasicAuthFailed);
          }
        case "Bearer":
          // Skips the seven characters of "Bearer " and passes the rest of the header to the
          // plugin.
          String token = authorization.substring(7);
          securityPlugin.getAuthorizedUserFromSecurityToken(token);
          return true;
      }

      // Reached by any scheme other than Basic or Bearer, matched case-sensitively; the Basic
      // branch itself always returns or throws.
      throw new RESTUnauthorizedException(
        "Unsupported authorization", RESTUnauthorizedException.UnauthorizedReason.NoToken);
    }

    // 64 bit FNV-1a hash parameters
    private static final long FNV_64BIT_OFFSETBASIS = 0xcbf29ce484222325L;
    private static final long FNV_64BIT_PRIME = 0x100000001b3L;

    /**
     * Each byte is masked to 0-255, so a negative Java byte is not sign-extended, then XORed into
     * the hash, which is then multiplied by the prime, with overflow wrapping modulo 2^64.
     */
    public static long computeFNV64_1aHash(byte[] buffer)
    {
      long hashValue = FNV_64BIT_OFFSETBASIS;
      for (int idx = 0; idx < buffer.length; idx++) {
        hashValue ^= buffer[idx] & 0xFF;
        hashValue *= FNV_64BIT_PRIME;
      }
      return hashValue;
    }

    /**
     * One compilation result: the UTF-8 JavaScript bytes and the quoted ETag derived from them.
     */
    static class CompiledEmbedJS
    {
      byte[] data;
      String etag;
    }
  }
}
