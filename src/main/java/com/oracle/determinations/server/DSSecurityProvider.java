/*
 * Authenticates one servlet request at construction time and keeps the outcome (status, the
 * authenticated DSRequest and any captured exception) for the caller to read. The constructor runs
 * authenticate. It lets OPTIONS requests and the anonymous API status straight through. Otherwise
 * it sends the request by URI action to batch, v2 or SOAP/GET validation. The validators resolve a
 * deployment identifier through getDeploymentId where one is needed, which may refresh
 * configuration once. They then ask the RuntimeSecurityProvider to check a bearer token, a cookie
 * or WS-Security credentials. When the status is not OK, handleAuthErrorResponse writes a REST,
 * swagger, HTML/redirect or SOAP fault response, following the same action and method split.
 */
package com.oracle.determinations.server;

import com.oracle.determinations.engine.json.SwaggerException;
import com.oracle.determinations.server.DSServlet.DSServletTenant;
import com.oracle.determinations.server.exceptions.FailedAuthenticationException;
import com.oracle.determinations.server.exceptions.InvalidRequestException;
import com.oracle.determinations.server.exceptions.NoSuchServiceException;
import com.oracle.determinations.server.exceptions.SoapClientException;
import com.oracle.determinations.server.security.WSSecurity;
import com.oracle.determinations.server.swagger.ForbiddenException;
import com.oracle.determinations.server.swagger.FourOhFourException;
import com.oracle.determinations.server.swagger.UnauthorisedException;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.authentication.AuthenticationResult;
import com.oracle.determinations.util.authentication.AuthenticationStatus;
import com.oracle.determinations.util.authentication.RuntimeSecurityProvider;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.configuration.RuntimeActiveDeployment;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.configuration.RuntimeDeployments;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.web.rest.ex.RESTForbiddenException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;
import com.oracle.determinations.web.rest.ex.RESTNotFoundException;
import com.oracle.determinations.web.rest.ex.RESTUnauthorizedException;
import com.oracle.determinations.web.util.WebUtil;
import com.w3c.encoding.URLUTF8Encoder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.SOAPException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A class to perform authentication of a request coming to any Determinations Server service.
 * The {@link URI#getAction()} method of the {@link URI} passed into the constructor determines 
 * precisely how the authentication is done.
 *
 */
public class DSSecurityProvider
{ 
  /**
   * Classpath resource read through the thread's context class loader and written as raw bytes
   * when a GET request ends FORBIDDEN.
   */
  public static final String ERROR_403_PAGE = "ods/templates/pages/ErrorPage403.html";

  private static final Logger log = LogManager.getLogger(DSSecurityProvider.class);

  private final RuntimeConfigurationProvider configProvider;
 
  private final RuntimeSecurityProvider securityProvider;

  private final URI uri;
  private final HttpServletRequest request;
  /**
   * Stays null unless a validator reaches an OK result; authenticate's catch block also resets it
   * to null.
   */
  private DSRequest authenticatedRequest = null;
  /**
   * Starts as ERROR, so a failure before any validator sets the status still reads as an error.
   */
  private AuthenticationStatus authStatus = AuthenticationStatus.ERROR;
  /**
   * Holds either a thrown exception or a FourOhFourException that validators store as a marker for
   * an unresolved deployment or service; handleAuthErrorResponse maps that marker to a not-found
   * style response.
   */
  private Exception error = null;
    
  /**
   * Construct a new authentication provider
   *
   * @param configProvider Runtime configuration provider
   * @param uri Request URI
   * @param request Request
   */
  public DSSecurityProvider(final RuntimeConfigurationProvider configProvider, final URI uri, final HttpServletRequest request)
  {
    this.configProvider = configProvider;
    this.securityProvider = configProvider.getSecurityProvider();
    this.uri = uri;
    this.request = request;
    // Authentication runs eagerly, so the getters already reflect the final outcome when the
    // constructor returns; the fields above must be assigned first because authenticate reads
    // them.
    authenticate();
  }
  
  /**
   * Returns the resulting DSRequest from the authentication process, which includes the user's identity. This
   * is about to be used in {@code DSServlet}.
   * 
   * @return Authenticated request object, will be {@code null} if the request was not authenticated
   * @see #getAuthStatus()
   */
  public DSRequest getAuthenticatedRequest() { return authenticatedRequest; }

  /**
   * Returns the status of the authentication process.
   * 
   * @return Authentication status
   * @see #getAuthenticatedRequest()
   */
  public AuthenticationStatus getAuthStatus()
  {
    return authStatus;
  }

  /**
   * @return Any exception that occurred during autherntication.
   */
  public Exception getAuthError() { return error; }

  /**
   * Handles an error response depending on the authentication status. If the authentication was
   * successful, an {@link IllegalStateException} is thrown (Use of this
   * class by {@code DSServlet} should ensure it does not happen).
   * 
   * @param response Response object
   */
  public void handleAuthErrorResponse(HttpServletResponse response)
  {
    // Any failure while writing the response is logged and rethrown unchecked, so the caller
    // cannot mistake a half-written response for success.
    try { 
      if (authStatus == AuthenticationStatus.OK)
        throw new IllegalStateException("There is no authentication error");
      // The batch and v2 switches have no default, so a status other than the three listed writes
      // nothing.
      if (uri.getAction().equals("batch")) {
        switch (authStatus) {
        case FORBIDDEN:
          new RESTForbiddenException("You must be authenticated to access this service.").writeServletResponse(response);
          break;
        case EXPIRED:
          new RESTUnauthorizedException("Expired token.", RESTUnauthorizedException.UnauthorizedReason.ExpiredToken)
              .writeServletResponse(response);
          break;
        case ERROR:
          // A FourOhFourException here means getDeploymentId found no deployment, reported as a
          // plain REST 404.
          if (error instanceof FourOhFourException) {
            new RESTNotFoundException().writeServletResponse(response);
          }
          else {
            if (error != null) 
              log.error("Can not authenticate batch request: " + error.getMessage(), error);
            else 
              log.error("Error authenticating request (most likely the auth service returned an error)");
            new RESTInternalServerException("Unable to validate bearer token").writeServletResponse(response);
          }
          break;
        }
      }
      else if (uri.getAction().equals("v2")) {
        switch (authStatus) {
        case FORBIDDEN:
          SwaggerServiceHandler.writeErrorResponse(new ForbiddenException(), response);
          break;
        case EXPIRED:
          SwaggerServiceHandler.writeErrorResponse(new UnauthorisedException(), response);
          break;
        case ERROR:
          if (error instanceof FourOhFourException) {
            SwaggerServiceHandler.writeErrorResponse((FourOhFourException)error, response);
          }
          else {
            if (error != null)
              log.error("Can not authenticate swagger request: " + error.getMessage(), error);
            else
              log.error("Error authenticating request (most likely the auth service returned an error)");
            SwaggerServiceHandler.writeErrorResponse(new SwaggerException("Unable to validate bearer token"), response);
          }
          break;
        }
      }
      else if (request.getMethod().equals("GET")) {
        switch (authStatus) {
        case FORBIDDEN:
          response.setStatus(HttpServletResponse.SC_FORBIDDEN);
          response.setCharacterEncoding("UTF-8");
          response.setContentType("text/html");
          // These three headers stop clients and proxies from caching the 403 page.
          response.setHeader("Cache-Control", "no-cache, no-store");
          response.setHeader("Expires", "-1");
          response.setHeader("Pragma", "no-cache");
          byte[] data = StreamUtils.readAll(Thread.currentThread().getContextClassLoader().getResourceAsStream(ERROR_403_PAGE));
          // Try-with-resources closes the response stream once the page bytes are written.
          try (OutputStream os = response.getOutputStream()) {
            os.write(data);
          }
          break;
        case EXPIRED:
          doHubAuthRedirect(response);
          break;
        case ERROR:
          if (error instanceof FourOhFourException) {
            // On GET, a missing deployment or a POST-only action is reported as a fault saying
            // only WSDL requests are allowed.
            DSServletTenant.writeSOAPError(response,
                new InvalidRequestException("Only WSDL requests are allowed via HTTP GET"),
                TimeZone.getDefault(), "http://oracle.com/determinations/server");
          }
          else {
            if (error != null)
              log.error("Can not authenticate GET request: " + error.getMessage(), error);
            else 
              log.error("Error authenticating request (most likely the auth service returned an error)");
            // The captured exception is sent as the fault when there is one; otherwise a generic
            // SOAPException is used.
            DSServletTenant.writeSOAPError(response, error != null ? error : new SOAPException("Error authenticating request"),
                TimeZone.getDefault(), "http://oracle.com/determinations/server");
          }
          break;
        default: 
          break;
        }
      }
      else {
        // For non-GET SOAP calls, only ERROR distinguishes causes. Every other non-OK status gets
        // the same FailedAuthenticationException fault.
        if (authStatus == AuthenticationStatus.ERROR) {
          if (error instanceof FourOhFourException) {
            DSServletTenant.writeSOAPError(response, new NoSuchServiceException(request.getPathInfo()),
                TimeZone.getDefault(), "http://oracle.com/determinations/server");
          }
          else {
            if (error != null)
              log.error("Can not authenticate SOAP request: " + error.getMessage(), error);
            else 
              log.error("Error authenticating request (most likely the auth service returned an error)");
            DSServletTenant.writeSOAPError(response, error != null ? error : new SoapClientException("Error authenticating request"),
                TimeZone.getDefault(), "http://oracle.com/determinations/server");
          }
        }
        else {
          DSServletTenant.writeSOAPError(response, new FailedAuthenticationException(),
              TimeZone.getDefault(), "http://oracle.com/determinations/server");
        }
      }
    }
    catch (Exception ex) {
      log.error("Error writing response", ex);
      throw new RuntimeException(ex);
    }
   
  }
  
  private void doHubAuthRedirect(HttpServletResponse response) throws IOException
  {
    String query = request.getQueryString();
    // This local shadows the uri field; it is the raw servlet request URI, not the parsed URI
    // object.
    String uri = request.getRequestURI();  // determinations-server/<tenant>/...
    String contextPath = request.getContextPath(); // /webserver/determinations/determinations-server/<tenant>
    // The query string is kept only when non-empty, so "/x" with query "a=1" becomes "/x?a=1", and
    // with a null or empty query it stays "/x".
    String targetUrl = uri + (query != null && query.length() > 0 ? "?" + query : ""); 
    // With context path "/webserver/determinations/determinations-server/t1", idx points at
    // "/determinations-server", so the hub URL starts "/webserver/determinations/opa-hub/...". If
    // the segment is absent, idx is -1 and substring throws, which handleAuthErrorResponse
    // rethrows as a RuntimeException.
    int idx = contextPath.lastIndexOf("/determinations-server");
    String hubUri = contextPath.substring(0, idx) + "/opa-hub/authenticate/login_redir?redirect=" + URLUTF8Encoder.encode(targetUrl);
    log.debug("Redirecting to login page " + hubUri);
    response.sendRedirect(hubUri); 
  }
  
  /**
   * Actually perform the authentication
   */
  private void authenticate()
  {
    try {
      // An OPTIONS request is always treated as anonymous, whatever the configured API status.
      boolean isOptionsRequest = request.getMethod().equals("OPTIONS");
      // API status 2 allows anonymous access
      boolean allowAnonymous = isOptionsRequest || configProvider.getRuntimeConfiguration().getApiStatus() == RuntimeConfigurationProperties.WEB_SERVICE_API_ANONYMOUS;
      if (allowAnonymous) {
        // An anonymous SOAP POST is still wrapped as a SOAPServiceRequest so the envelope is
        // parsed. Every other anonymous request gets a DSRequest with the empty identity "".
        authenticatedRequest = (isSoapServiceAction() && request.getMethod().equals("POST") ? 
            new SOAPServiceRequest(request, uri) : 
            new DSRequest(uri, request, ""));
            authStatus = AuthenticationStatus.OK;
      }
      else {
        if (uri.getAction().equals("batch")) {
          validateBatchRequest();
        }
        else if (uri.getAction().equals("v2")) {
          validateSwaggerRequest();
        }
        else {
          validateSoapRequest();
        }
      }
    }
    catch (Exception ex) {
      // Any exception from a validator, the security provider or request parsing ends as ERROR
      // with no authenticated request, keeping the exception for error reporting.
      error = ex;
      authenticatedRequest = null;
      authStatus = AuthenticationStatus.ERROR;
    }
  }

  private void validateSoapRequest()
  {
    String deploymentIdentifier = getDeploymentId();
    AuthenticationResult authResult;
    // Only the "interview" action uses INTERVIEW_SERVICE; every other action here is checked
    // against ASSESS_SERVICES.
    DeploymentService service =  uri.getAction().equals("interview") ? DeploymentService.INTERVIEW_SERVICE : 
                                 DeploymentService.ASSESS_SERVICES;
    boolean soapServiceAction = isSoapServiceAction();   
    if (request.getMethod().equals("GET")) {
      // On GET, an Authorization bearer token takes priority; the "opa.hub.auth" cookie is
      // consulted only when there is none.
      String bearer = findBearerToken();  // Try bearer token first
      if (bearer != null) {
        // A SOAP action with a bearer token needs a resolved deployment. Non-SOAP actions pass a
        // null identifier through to the provider.
        if (deploymentIdentifier == null && soapServiceAction) {
          authResult = new AuthenticationResult(AuthenticationStatus.ERROR);
          error = new FourOhFourException(request.getPathInfo());
        }
        else 
          authResult = securityProvider.authenticateBearerToken(bearer, deploymentIdentifier, service);
      }
      else {
        String cookie = WebUtil.getCookieValue(request, "opa.hub.auth");
        if (cookie == null) {
          // No cookie and no token yields EXPIRED, which handleAuthErrorResponse turns into a hub
          // login redirect for GET.
          authResult = new AuthenticationResult(AuthenticationStatus.EXPIRED);
        }
        else if (!soapServiceAction || uri.getAction().equals("server")) {
          authResult = securityProvider.authenticateCookie(cookie, null, DeploymentService.DS_SOAP_REGISTRY);
        }
        else {
          if (deploymentIdentifier == null) {
            authResult = new AuthenticationResult(AuthenticationStatus.ERROR);
            error = new FourOhFourException(request.getPathInfo());
          }
          else
            authResult = securityProvider.authenticateCookie(cookie, deploymentIdentifier, DeploymentService.DS_SOAP_REGISTRY);
        }
      }
      authStatus = authResult.getStatus();
      if (authResult.getStatus() == AuthenticationStatus.OK)
        authenticatedRequest = new DSRequest(uri, request, authResult.getAuthenticatedIdentity());
    }
    else {
      // Non-GET requests are only accepted for the SOAP service actions; anything else is marked
      // not found.
      if (soapServiceAction) {
        SOAPServiceRequest soapRequest = new SOAPServiceRequest(request, uri);
        WSSecurity securityHeader = soapRequest.getSecurityHeader();
        // The "server" action may proceed without a deployment identifier; the other SOAP actions
        // cannot.
        if (deploymentIdentifier == null && !uri.getAction().equals("server")) {
          authResult = new AuthenticationResult(AuthenticationStatus.ERROR);
          error = new FourOhFourException(request.getPathInfo());
        }
        else if (securityHeader == null) {
          authResult = new AuthenticationResult(AuthenticationStatus.FORBIDDEN);
        }
        else {
          // A binary security token is preferred; the username token is used only when no binary
          // token is present.
          if (securityHeader.getBinarySecurityToken() != null) {
            authResult = securityProvider.authenticateBearerToken(securityHeader.getBinarySecurityToken().getToken(), 
                deploymentIdentifier, service);
          }
          else {
            authResult = securityProvider.authenticateBasic(securityHeader.getToken().getUsername(),
                securityHeader.getToken().getPassword(), deploymentIdentifier, service);
          }
        }
        authStatus = authResult.getStatus();
        if (authResult.getStatus() == AuthenticationStatus.OK) {
          // The identity is set on the same SOAPServiceRequest that parsed the header, so the
          // envelope is not parsed again downstream.
          soapRequest.setAuthenticatedIdentity(authResult.getAuthenticatedIdentity());
          authenticatedRequest = soapRequest;
        }
      }
      else {
        authStatus = AuthenticationStatus.ERROR;
        error = new FourOhFourException(request.getPathInfo());
      }      
    }
  }
  
  private String findBearerToken()
  {
    String authHeader = request.getHeader("Authorization");
    if (authHeader != null && authHeader.startsWith("Bearer ")) {
      // Strips the seven-character "Bearer " prefix, so "Bearer abc" yields "abc". The prefix
      // match is case-sensitive, so "bearer abc" returns null.
      return authHeader.substring(7);
    }
    return null;
  }
  
  private void validateBatchRequest()
  {
    AuthenticationResult authResult;
    String bearerToken = findBearerToken();
    // Batch service auth checking can only support bearer tokens. The security envelope is used for the
    // soap services only.
    if ((uri.getAdditionalParams().length == 1 && 
        (uri.getAdditionalParameter(0).equals("auth") ||
         uri.getAdditionalParameter(0).equals("swagger.json")))
        || ((uri.getRulebase().length() == 0) && (uri.getAdditionalParams().length == 0))) {
      // These endpoints do not require authentication
      authResult = new AuthenticationResult(AuthenticationStatus.OK, "");
    }
    else if (bearerToken == null) {  // All others do
      authResult = new AuthenticationResult(AuthenticationStatus.FORBIDDEN);
    }
    else {
      // When the last path parameter is "policy-models", for example rulebase "" with params
      // ["policy-models"], the token is checked without a deployment. Other paths must resolve
      // one.
      if (uri.getAdditionalParams().length > 0 && 
          uri.getAdditionalParams()[uri.getAdditionalParams().length - 1].equals("policy-models")) {
        authResult = securityProvider.authenticateBearerToken(bearerToken, null, DeploymentService.ASSESS_SERVICES);
      }
      else {
        String deployId = getDeploymentId();
        if (deployId == null) {
          authResult = new AuthenticationResult(AuthenticationStatus.ERROR);
          error = new FourOhFourException(request.getPathInfo());
        }
        else
          authResult = securityProvider.authenticateBearerToken(bearerToken, deployId, DeploymentService.ASSESS_SERVICES);
      }
    }
    authStatus = authResult.getStatus();
    if (authResult.getStatus() == AuthenticationStatus.OK) {
      authenticatedRequest = new DSRequest(uri, request, authResult.getAuthenticatedIdentity());
    }
  }

  private void validateSwaggerRequest()
  {
    AuthenticationResult authResult;
    // Unlike the batch path, a missing or non-bearer header here is FORBIDDEN for every endpoint,
    // and tokens are checked against SWAGGER_ASSESS.
    String authHeader = request.getHeader("Authorization");
    if (authHeader != null && authHeader.startsWith("Bearer ")) {
      String deployId = getDeploymentId();
      if (deployId == null) {
        authResult = new AuthenticationResult(AuthenticationStatus.ERROR);
        error = new FourOhFourException(request.getPathInfo());
      }
      else
        authResult = securityProvider.authenticateBearerToken(authHeader.substring(7), deployId, DeploymentService.SWAGGER_ASSESS);
    }
    else {
      authResult = new AuthenticationResult(AuthenticationStatus.FORBIDDEN);
    }
    authStatus = authResult.getStatus();
    if (authResult.getStatus() == AuthenticationStatus.OK) {
      authenticatedRequest = new DSRequest(uri, request, authResult.getAuthenticatedIdentity());
    }
  }
  
  private String getDeploymentId()
  {
    String uriRulebase = uri.getRulebase();
    if (uriRulebase == null)
      return null;
    
    // Two passes at most. A miss on the first pass refreshes the configuration provider and looks
    // up again; a miss on the second returns null, which callers turn into a FourOhFourException.
    for (int retry = 0; retry < 2; retry++) {
      RuntimeDeployments deployments = configProvider.getDeployments();
      
      // If we are going to the DS using SOAP then we need to translate the rulebase from a SOAP service alias
      // (/interview/helloWorld) to a deployed name
      String rulebase = isSoapServiceAction() ? deployments.lookupDSDeploymentName(uriRulebase) : uriRulebase;
      
      // Look up the deployment
      RuntimeActiveDeployment d = null;
      if (rulebase != null)
        d = deployments.getDeployment(rulebase, uri.getNamespace());
      if (d != null)
        return d.getIdentifier();
      if (retry == 0) {
        configProvider.refresh(); // Maybe the config provider needs updating
      }
    }
    return null;
  }
  
  private boolean isSoapServiceAction()
  {
    // These four actions are the SOAP service actions; "batch", "v2" and any other action fall
    // outside this set.
    return uri.getAction().equals("interview") || uri.getAction().equals("assess") ||
           uri.getAction().equals("answer") || uri.getAction().equals("server");
  }
}
