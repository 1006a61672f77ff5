/*
 * Serves a linear interview over HTTP. A request whose path ends in the CSS or JS asset name gets
 * that bundled file streamed back. Any other request loads a policy model zip through the
 * backplane client, reads its definition.json and fills an HTML template with it. For project
 * actions the zip is found by matching project name and namespace, resolving a version alias
 * through the backplane first; otherwise it is found among active deployments that offer the
 * interview service. The page's script server URL and debug flag come from system properties, with
 * the URL falling back to the request's own base.
 */
package com.oracle.determinations.web.platform.linear;

import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.FilesContainerWithZip;
import com.oracle.determinations.interview.engine.exceptions.RulebaseLoadingException;
import com.oracle.determinations.interview.engine.exceptions.RulebaseNotFoundException;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.configuration.RuntimeActiveDeployment;
import com.oracle.determinations.util.configuration.RuntimeBackplaneClient;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.configuration.RuntimeProject;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.EnumSet;

import javax.servlet.http.HttpServletResponse;

public class LinearInterviewHandler {
  /**
   * These public static names are matched against the end of the request path and loaded through
   * the application resource loader; the template name is only loaded, never matched.
   */
  public static String linearInterviewCSS = "linear-interviews.css";
  public static String linearInterviewsJS = "linear-interviews.js";
  public static String htmlTemplate = "linear-dev.html";


  public static void startLinearInterview(WebDeterminationsServletRequest request, HttpServletResponse response, WebDeterminationsServletContext context){
    RuntimeConfigurationProvider configProvider = context.getConfigProvider();
    RuntimeBackplaneClient backplaneClient = configProvider.getBackplaneClient();
    URI uri = request.getInterviewRequestURI();

    // always specifying UTF-8 in response
    response.setCharacterEncoding("utf-8");
    // This is a suffix test, so any path ending in either asset name is served as that asset,
    // whatever precedes it.
    if (uri.getUriPath().endsWith(linearInterviewCSS) || uri.getUriPath().endsWith(linearInterviewsJS)){
      // The linear interview fetches its assets from the relative path context-root/linear-CSS/JS
      String rawPath = null;
      String uriType = null;
      if(uri.getUriPath().endsWith(linearInterviewCSS)){
        // The CSS asset sits under a css/ folder of the resource loader, while the JS asset is
        // looked up at its root.
        rawPath = "css/" + linearInterviewCSS; // linear-interviews.css exists in css directory
        uriType = "text/css";
      } else {
        rawPath = linearInterviewsJS;
        uriType = "text/javascript";
      }
      BufferedResource resource = context.getAppResourceLoader().getResource(rawPath);
      response.setContentType(uriType);
      // Content-Length is set only when the resource reports a positive length; otherwise the
      // servlet container chooses how to frame the body.
      if (resource.getContentLength() > 0) {
        response.setContentLength(resource.getContentLength());
      }
      byte[] data = StreamUtils.readAll(resource.getContent());
      try (OutputStream os = response.getOutputStream()) {
        os.write(data);
        os.flush();
      } catch (Exception ex) {
        throw new WebInterviewException(ex);
      }
    } else {
      InputStream zip = null;
      String deploymentName = uri.getRulebase();

      if (uri.isProjectAction()){

        // TODO: querying all the projects rather than looking up by name
        RulebaseLoadingException lastLoadingError = null;
        // Scans every project in up to two passes, and stops after the first pass in which a zip
        // has been loaded.
        for (int retryCount = 0; retryCount < 2 && zip == null; retryCount++){
          for(RuntimeProject project : configProvider.getProjects()){
            // The project name is lower-cased before comparison with the rulebase name from the
            // URI, while namespaces must match exactly.
            if (project.getName().toLowerCase().equals(deploymentName) && project.getNamespace().equals(uri.getNamespace())){
              switch (uri.getRulebaseProjectVersion()){
                case "latest":
                case "draftOrLatest":
                  // The aliases latest and draftOrLatest are first resolved to a concrete version
                  // identifier. The code makes up to ten attempts, keeps each
                  // RulebaseLoadingException it catches, and leaves at the first successful load.
                  for (int dynamicRetryCount = 0; dynamicRetryCount < 10; dynamicRetryCount++){
                    try {
                      String identifier = backplaneClient.getProjectVersionIdentifier(project.getIdentifier(), uri.getRulebaseProjectVersion());
                      if (identifier == null) {
                        throw new RulebaseNotFoundException(uri.getNamespace(), deploymentName, EnumSet.of(DeploymentService.INTERVIEW));
                      }
                      zip = backplaneClient.loadPolicyModel(identifier);
                      break;
                    } catch (RulebaseLoadingException d) {
                      // retry
                      lastLoadingError = d;
                    }
                  }
                  break;
                default:
                  // Any other version string is joined to the project identifier as
                  // identifier:version and loaded once, without retry.
                  zip = backplaneClient.loadPolicyModel(project.getIdentifier() + ":" + uri.getRulebaseProjectVersion());
                  break;
              }

            }
          }
        }
        // When nothing loaded, the last caught loading error is rethrown in preference to the
        // generic not-found error below.
        if (zip == null && lastLoadingError != null) {
          throw lastLoadingError;
        }
      } else {
        // TODO: RuntimeConfigurationProvider should support specifying interview type
        for (RuntimeActiveDeployment activation : configProvider.getDeployments().getActivations()){
          // A deployment qualifies only if it lists the INTERVIEW service and its name and
          // namespace match exactly, with no case folding; the first match wins.
          if (activation.getServices().contains(DeploymentService.INTERVIEW) &&
          activation.getName().equals(deploymentName) && activation.getNamespace().equals(uri.getNamespace())
          ) {
            zip = backplaneClient.loadPolicyModel(activation.getIdentifier());
            break;
          }
        }
      }
      if (zip == null){
        throw new RulebaseNotFoundException(uri.getNamespace(), deploymentName, EnumSet.of(DeploymentService.INTERVIEW));
      }

      JSONObject defJSON;
      // The try-with-resources closes the model stream once definition.json has been parsed, and
      // any IOException is rethrown as a RulebaseLoadingException.
      try(InputStream is = zip) {
        FilesContainer container = new FilesContainerWithZip(is);
        // The presence of definition.json is what marks the zip as a linear interview.
        if (!container.hasFile("definition.json")) {
          throw new RulebaseLoadingException("This is not a linear interview");
        }
        try (InputStream defStream = container.getFileStream("definition.json")) {
          defJSON = new JSONObject(defStream);
        }

      }catch (IOException ex){
        throw new RulebaseLoadingException(ex);
      }
      if (!defJSON.has("interview")) {
        throw new RulebaseLoadingException("Definition does not contain an interview");
      }
      // The property sets the base URL from which the page loads its scripts. Without it the
      // request is used, for example http + :// + host + : + 8080 + /ctx.
      String serverUrl = System.getProperty("linear-webpack-server");
      if (serverUrl == null) {
        serverUrl = request.getScheme() +
          "://" + request.getServerName() +
          ":" + request.getServerPort() +
          request.getContextPath();
      }
      // The flag becomes "true" whenever the property is set, whatever its value.
      String linearDebug = System.getProperty("linear-debug") != null ? "true" : "false";

      String tmpl = StreamUtils.toUTF8String(context.getAppResourceLoader().getResource(htmlTemplate).getContent());

      // The first two replacements are literal. replaceAll treats %DEBUG% as a regex, but it has
      // no metacharacters, so it also acts literally. The definition is passed through jsVarEncode
      // before it is embedded in the page.
      String html = tmpl
        .replace("%JS_SERVER%", serverUrl)
        .replace("%DEFINITION_JSON%", EncodingUtils.jsVarEncode(defJSON.toString()))
        .replaceAll("%DEBUG%", linearDebug);

      // The charset was already set to UTF-8 at the start, so the writer encodes the page in
      // UTF-8.
      response.setContentType("text/html");
      try (PrintWriter os = response.getWriter()){
        os.print(html);
        os.flush();
      } catch (Exception ex) {
        throw new WebInterviewException(ex);
      }
    }
  }
}
