/*
 * Routes HTTP requests for a multi-tenant interview web application: the servlet hands each GET,
 * POST, OPTIONS and last-modified query to the WebDeterminationsServletTenant singleton that
 * TenantSingletons returns for the current tenant. The tenant resolves an Action from the
 * interview URI and gives it a session context cache, which is either stored in the HTTP session
 * or, when the Kubernetes flag is on, shared per context path. It runs the action's getResource or
 * submit under authentication and locking rules, and turns failures into JSON, HTML or rendered
 * error responses. Every response passes through an OnWriteResponseEvent, so plugins can replace
 * it before writeResponse emits headers, status and body. The static servletContext set in init is
 * read by each tenant constructor.
 */
package com.oracle.determinations.web.platform.servlet;

import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.data.error.GenericError;
import com.oracle.determinations.interview.util.EventUtils;
import com.oracle.determinations.interview.web.common.exceptions.error.AuthenticationError;
import com.oracle.determinations.interview.web.common.exceptions.error.FourOhFourError;
import com.oracle.determinations.interview.web.common.exceptions.error.HTTPResponseError;
import com.oracle.determinations.interview.web.common.exceptions.error.InvalidActionError;
import com.oracle.determinations.interview.web.common.exceptions.error.InvalidRequestError;
import com.oracle.determinations.interview.web.common.exceptions.error.NoActiveSessionError;
import com.oracle.determinations.interview.web.common.instrumentation.SessionContextSessionAuthorisedEvent;
import com.oracle.determinations.interview.web.common.templatingengine.ErrorRenderer;
import com.oracle.determinations.interview.web.v2_0.controller.JSONController;
import com.oracle.determinations.interview.web.v2_0.controller.responses.DisplayBinaryResourceResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.DisplayScreenResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.ExternalRedirectResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.JSONResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.RedirectResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.feature.FeatureFlags;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.multitenant.OPACloudTenancy;
import com.oracle.determinations.util.multitenant.Tenant;
import com.oracle.determinations.util.multitenant.TenantSingletons;
import com.oracle.determinations.util.plugins.events.EventDispatchContainer;
import com.oracle.determinations.util.plugins.events.EventDispatcher;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationUtils;
import com.oracle.determinations.web.platform.controller.actions.Action;
import com.oracle.determinations.web.platform.controller.actions.ActionRegistry;
import com.oracle.determinations.web.platform.controller.actions.CachingAction;
import com.oracle.determinations.web.platform.controller.actions.StaticResourceAction;
import com.oracle.determinations.web.platform.controller.local.KubernetesSessionContextCache;
import com.oracle.determinations.web.platform.controller.local.LocalSessionContext;
import com.oracle.determinations.web.platform.controller.local.MultiSessionContextCache;
import com.oracle.determinations.web.platform.controller.local.SessionContextCache;
import com.oracle.determinations.web.platform.eventmodel.events.OnACSLogEvent;
import com.oracle.determinations.web.platform.eventmodel.events.OnDestroyServletEvent;
import com.oracle.determinations.web.platform.eventmodel.events.OnRequestEvent;
import com.oracle.determinations.web.platform.eventmodel.events.OnWriteResponseEvent;
import com.oracle.determinations.web.platform.eventmodel.handlers.OnACSLogEventHandler;
import com.oracle.determinations.web.platform.eventmodel.handlers.OnDestroyServletEventHandler;
import com.oracle.determinations.web.platform.eventmodel.handlers.OnRequestEventHandler;
import com.oracle.determinations.web.platform.eventmodel.handlers.OnWriteResponseEventHandler;
import com.oracle.determinations.web.platform.eventmodel.handlers.ServletEventHandler;
import com.oracle.determinations.web.platform.plugins.WebDeterminationsServletPlugin;
import com.oracle.determinations.web.platform.plugins.WebDeterminationsServletRegisterArgs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebDeterminationsServlet extends HttpServlet {
	
	private static final long serialVersionUID = -8341381076238048784L;
	
	/**
	 * Session attribute name under which the MultiSessionContextCache is kept; getSessionCache
	 * reads it and processRequest writes it.
	 */
	final static String CONTEXT_KEY = "opa.owd.SessionContextCache";

	private static final String GET_REQUEST_TYPE = "GET";
	private static final String POST_REQUEST_TYPE = "POST";

	/**
	 * Chunk size in bytes used when copying a binary resource body to the response stream.
	 */
	private static final int BUFFER_SIZE = 1024;
	
	private static final Logger logger = LogManager.getLogger(WebDeterminationsServlet.class);
	
	/**
	 * Shared by every tenant instance; it stays null until init runs.
	 */
	static ServletContext servletContext;
	
	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		// The call to super.init must stay, so that HttpServlet keeps the config for
		// getServletConfig and related methods.
		super.init(servletConfig);
		
		servletContext = servletConfig.getServletContext();
	}
	
	/**
	 * Rejects a header value containing CR, LF or the Unicode line separator, so an echoed value
	 * cannot become extra header lines; "Content-Type, X-Foo" passes, while "X\r\nY: z" returns
	 * false.
	 */
	private static boolean isSafeRequestHeaders(String headers) {
		if (headers.contains("\r") || headers.contains("\n") || headers.contains("\u2028")) {
			return false;
		}
		else {
			return true;
		}
	}
	
	/**
	 * Sets CORS headers only when the request Origin exactly equals a whitelist entry; the
	 * comparison is case-sensitive, and a missing Origin (null) matches nothing. On a match it
	 * also allows credentials and echoes the requested headers if they pass the line-break check.
	 * The loop stops at the first match, so duplicate entries change nothing.
	 */
	static void setCorsHeaders(WebDeterminationsServletContext context, HttpServletRequest request, HttpServletResponse response) {
		String origin = request.getHeader("origin");
		
		for (String server : context.getCorsWhitelist()) {
			if (server.equals(origin)) {
				response.setHeader("Access-Control-Allow-Origin", server);
				response.setHeader("Access-Control-Allow-Credentials", "true");
				String requestedHeaders = request.getHeader("Access-Control-Request-Headers");
				if (requestedHeaders != null && isSafeRequestHeaders(requestedHeaders)) {
					response.setHeader("Access-Control-Allow-Headers", requestedHeaders);
				}
				break;
			}
		}
	}
	
	@Override
	protected long getLastModified(final HttpServletRequest httpServletRequest) {
		// HttpServlet calls this before GET handling to answer conditional requests; the value
		// comes from the current tenant's instance.
		return TenantSingletons.getTenantSingleton(WebDeterminationsServletTenant.class).getLastModified(httpServletRequest);
	}

	@Override
	protected void doOptions(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException {
		// The tenant only adds CORS headers; super.doOptions then adds the Allow header and
		// completes the response, so the order of these two calls must stay.
		TenantSingletons.getTenantSingleton(WebDeterminationsServletTenant.class).doOptions(req, resp);
		super.doOptions(req, resp);
	}

	@Override
	protected void doGet(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse) {
		// super.doGet is not called, so HttpServlet's default method-not-allowed reply never
		// happens.
		TenantSingletons.getTenantSingleton(WebDeterminationsServletTenant.class).doGet(httpServletRequest, httpServletResponse);
	}

	@Override
	protected void doPost(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse) {
		TenantSingletons.getTenantSingleton(WebDeterminationsServletTenant.class).doPost(httpServletRequest, httpServletResponse);
	}

	@Override
	public void destroy() {
		
		// Each existing tenant fires its own destroy event before HttpServlet's destroy runs.
		for (final WebDeterminationsServletTenant servlet: TenantSingletons.getExistingSingletons(WebDeterminationsServletTenant.class)) {
			servlet.destroy();
		}
		
		super.destroy();
	}
	


	/**
	 * Per-tenant request handler holding that tenant's configuration, shared session caches and
	 * plugin event dispatcher.
	 */
	public static class WebDeterminationsServletTenant implements EventDispatchContainer {
		
		/**
		 * Tenant runtime configuration, read for the CORS whitelist, plugin registry and policy
		 * model manager.
		 */
		private final WebDeterminationsServletContext context;
		
		/**
		 * Context path to shared cache map, used only in Kubernetes mode and touched only inside
		 * the synchronized getKubernetesSessionContextCache.
		 */
		private HashMap<String,KubernetesSessionContextCache> kubernetesSessionCache = new HashMap<String,KubernetesSessionContextCache>();
		
		/**
		 * Assigned by initPlugins and set to null by destroy; events fired through this container
		 * go to its handlers.
		 */
		private EventDispatcher eventDispatcher;
		
		/*
		 * Uses the runtime configuration provided for the tenant.
		 */
		public WebDeterminationsServletTenant(final Tenant tenant){
			try {
				// The context must exist before initPlugins, which reads its plugin registry; a
				// runtime failure is logged and rethrown so that no tenant is built.
				this.context = new WebDeterminationsServletContext(servletContext, OPACloudTenancy.getTenancyProvider().getRuntimeConfigurationForTenant(tenant.getName()) );
				initPlugins();
				
			}  catch(RuntimeException ex) {
				logger.error(ex);
				throw ex;					
			} 
		}
		
		/**
		 * Returns null when the request has no HTTP session (getSession(false) never creates one)
		 * or the session holds no cache under CONTEXT_KEY.
		 */
		static SessionContextCache getSessionCache(final HttpServletRequest request){
			MultiSessionContextCache cache = null;
			HttpSession session = request.getSession(false);
			
			if (session != null) {
				cache = (MultiSessionContextCache)session.getAttribute(CONTEXT_KEY);
				
			}
			return cache;
		}
		
		/**
		 * Synchronized so that two first requests for the same context path get one shared cache
		 * instead of overwriting each other's entry; the cache is created lazily on the first
		 * request.
		 */
		synchronized SessionContextCache getKubernetesSessionContextCache(String contextPath) throws HubEncodingException {
			KubernetesSessionContextCache contextCache = kubernetesSessionCache.get(contextPath);
			if (contextCache == null) {
				contextCache = new KubernetesSessionContextCache(contextPath);
				kubernetesSessionCache.put(contextPath, contextCache);
			}
			
			return contextCache;
		}
		
		/**
		 * Maps four event types to their handler interfaces and registers each plugin that
		 * implements ServletEventHandler; any other plugin is logged and ignored.
		 */
		private void initPlugins() {
			
		    HashMap<Class<?>, Class<?>> eventsAndHandlers = new HashMap<Class<?>, Class<?>>(2);
		    eventsAndHandlers.put(OnRequestEvent.class,OnRequestEventHandler.class);
		    eventsAndHandlers.put(OnWriteResponseEvent.class,OnWriteResponseEventHandler.class);
			eventsAndHandlers.put(OnDestroyServletEvent.class,OnDestroyServletEventHandler.class);
			eventsAndHandlers.put(OnACSLogEvent.class,OnACSLogEventHandler.class);
			
		    eventDispatcher = new EventDispatcher(eventsAndHandlers);
			List<WebDeterminationsServletPlugin> plugins = this.context.getPluginRegistry().instantiatePlugins(WebDeterminationsServletPlugin.class, new WebDeterminationsServletRegisterArgs(this.context));
			
			for (WebDeterminationsServletPlugin pluginObject : plugins) {
				if (ServletEventHandler.class.isAssignableFrom(pluginObject.getClass())) {
					eventDispatcher.registerHandler((ServletEventHandler)pluginObject);
					logger.info("Registering Interview Session event handler: " + pluginObject.toString());
				} else {
					logger.log(Level.WARN, "An unrecognised plugin of " + pluginObject.getClass().toString() + " was registered against the servlet - ignoring.");
				}
			}		
		}
		
		/**
		 * Returns -1 for a non-caching action or on any error, including a failed request cast,
		 * and HttpServlet then treats the request as a plain GET. A valid time is rounded down to
		 * whole seconds, because HTTP dates carry no milliseconds; 12345 becomes 12000, so an
		 * If-Modified-Since value sent back by the client still compares equal.
		 */
		protected long getLastModified(final HttpServletRequest httpServletRequest) {
			try {
				final WebDeterminationsServletRequest request = (WebDeterminationsServletRequest)httpServletRequest;
				logger.debug("HEAD uri: '" + request.getRequest() + "'");
				final URI requestURI = request.getInterviewRequestURI();
				if (!ActionRegistry.isCachingAction(requestURI.getAction())) {
					return -1;
				}
				// The cache passed here comes from the HTTP session and may be null when no
				// session exists.
				final Action action = ActionRegistry.getAction(requestURI.getAction(), getSessionCache(request), context, request);
				final long lastModified = ((CachingAction)action).getLastModified(requestURI);
				return lastModified == -1 ? -1 : (lastModified / 1000) * 1000;
			} catch (InvalidActionError e) {
				logger.log(Level.WARN, "Could not get action " + e.getMessage());
				return -1;
			} catch (Throwable e) {
				logger.log(Level.WARN, "Exception thrown from HEAD request ",e);
				return -1;
			}
		}

		protected void doOptions(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
			// Only sets CORS headers; the outer servlet's doOptions finishes the response.
			setCorsHeaders(context, req, resp);
		}

		protected void doGet(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse) {
			// The cast assumes the request reaching the servlet is a
			// WebDeterminationsServletRequest; any other type causes a ClassCastException.
			WebDeterminationsServletRequest request = (WebDeterminationsServletRequest)httpServletRequest;
			processRequest(request, GET_REQUEST_TYPE, httpServletResponse);
		}

		protected void doPost(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse) {
			WebDeterminationsServletRequest request = (WebDeterminationsServletRequest)httpServletRequest;
			processRequest(request, POST_REQUEST_TYPE, httpServletResponse);
		}

		/**
		 * Steps run in order: embedded and cookie actions, static GET resources, choice of session
		 * cache, action lookup, authentication checks, CORS headers, OnRequestEvent, action
		 * execution and the ACS event. Any exception becomes an error response, and doResponse
		 * writes the result at the end.
		 */
		private void processRequest(WebDeterminationsServletRequest httpRequest, String requestType, HttpServletResponse httpResponse) {
			URI interviewURI = httpRequest.getInterviewRequestURI();
			SessionContextCache sessionCache = null;
			boolean jsonAction = false;
			Action action = null;
			Response response;
			try {
				logger.debug("Processing " + requestType + " request: {}, hasSecureParam: {}, hasExistingSession: {}", 
						httpRequest.getRequestURI(), httpRequest.hasSecureParam(), httpRequest.getSession(false) != null ? "True" : "False");
				
				// A handled action has already written its own response, so it skips doResponse
				// and the OnWriteResponseEvent.
				if (handleEmbeddedCookieAction(interviewURI, httpRequest, httpResponse)) {											
					return;
				}
				
				// Static resources are served only for GET and never touch session state; a POST
				// with the same action name goes on to the normal action lookup.
				if (requestType.equals(GET_REQUEST_TYPE) && StaticResourceAction.NAME.equals(interviewURI.getAction())) {
					doResponse(StaticResourceAction.handleGetResource(context, httpRequest), httpResponse);
					return;
				}
				
				// In Kubernetes mode one cache per context path is shared by all HTTP sessions;
				// otherwise each HTTP session holds its own.
				if (FeatureFlags.KUBERNETES) {
					sessionCache = getKubernetesSessionContextCache(httpRequest.getContextPath());
					
				} else {
					sessionCache = getSessionCache(httpRequest);
					if (sessionCache == null) {
						// A new cache with timeout 0 lives only for this request unless a
						// create-session action or a session-mutating action stores it in the HTTP
						// session.
						sessionCache = new MultiSessionContextCache(httpRequest.getContextPath(), 0);
					}
					
					// On create-session actions, an existing session is invalidated only when the
					// request lacks the secure parameter, and its "opa.ACS-Session-ID" is copied
					// to the new session. A secure request keeps its current session, because
					// getSession(true) returns it. The cache takes its timeout from the session's
					// max inactive interval.
					if (ActionRegistry.isCreateSessionAction(interviewURI.getAction())) {
						synchronized(sessionCache) {
							HttpSession session = httpRequest.getSession(false);
							String defaultACSSessionID = null;
							if (session != null && !httpRequest.hasSecureParam()) { //non secure session and incoming request is not secure, invalidate
								defaultACSSessionID = (String) session.getAttribute("opa.ACS-Session-ID");
								logger.debug("invalidating existing session because we have a non-secure session create action");
								session.invalidate();
							}
							session = httpRequest.getSession(true);
							((MultiSessionContextCache)sessionCache).setServletTimeout(session.getMaxInactiveInterval());
							session.setAttribute(CONTEXT_KEY, sessionCache);
							if (defaultACSSessionID != null) {
								session.setAttribute("opa.ACS-Session-ID", defaultACSSessionID);
							}
						}
						
						// The action is looked up only after the session is set up, so it sees the
						// cache now bound to the session.
						action = ActionRegistry.getAction(interviewURI.getAction(), sessionCache, context, httpRequest);
					}
					
				}
				
				if (action == null) {
					action = ActionRegistry.getAction(interviewURI.getAction(), sessionCache, context, httpRequest);
				}
				
				// The action's context may be null when no session context matches the request;
				// the checks below decide whether that is an error.
				LocalSessionContext sessionContext = (LocalSessionContext)action.getContext();
				
				jsonAction = action.isJSONAction();
				
				// For authenticated actions a session context must exist and its secure flag must
				// equal the request's: a secure session (true) hit by a request without the secure
				// parameter (false) raises AuthenticationError. A secure request also records the
				// authorised identity on the context and logs an instrumentation event.
				if (action.requiresAuthentication()) {
					if (sessionContext == null) {
						throw new NoActiveSessionError("Invalid session id: " + httpRequest.getSessionContextId(), URIUtils.generateStartSessionUri(interviewURI, sessionCache.getContextPath()));
					}
					
					if (sessionContext.isSecure() != httpRequest.hasSecureParam()) {
						throw new AuthenticationError("Received a secure request on a non secure session (or vice versa) (" + sessionContext.isSecure() + "," + httpRequest.hasSecureParam() + ")");
					}
					
					if (httpRequest.hasSecureParam()) {
						String authId = AuthUtil.getWDAuthorisedIdentity(httpRequest);
						sessionContext.setAuthorizedUser(authId);
						InstrumentationUtils.log(sessionContext, new SessionContextSessionAuthorisedEvent(sessionContext, authId));
						
						
					}
				}
				
				if (action.sendCORSHeaders()) {
					setCorsHeaders(context, httpRequest, httpResponse);
				}
				
				// Fired after the authentication checks and before execution; the session context
				// passed may be null for actions that need none.
				EventUtils.fireEvent(this, new OnRequestEvent(sessionContext, httpRequest, requestType));
								
				// Session-mutating actions run while holding a lock on the session context, so
				// concurrent requests on one interview run one at a time. The finally block syncs
				// the changes and stores the cache again even when the action throws.
				if (action.mutatesSession()) {
					if (action.requiresInterview()) {
						if (sessionContext == null) {
							throw new NoActiveSessionError("Invalid session id: " + httpRequest.getSessionContextId(), URIUtils.generateStartSessionUri(interviewURI, sessionCache.getContextPath()));
						}
					}
					synchronized(sessionContext) {
						try {
							if (requestType.equals(GET_REQUEST_TYPE)) {
								response = action.getResource();
							} else {
								response = action.submit();
							}
						} finally {				
							action.syncroniseChanges();
							if (!FeatureFlags.KUBERNETES) {
								// getSession() with no argument creates a session if needed, so
								// after a mutating action the cache is always stored in an HTTP
								// session.
								httpRequest.getSession().setAttribute(CONTEXT_KEY, sessionCache);
							}
						}
					}
				} else {
					// Non-mutating actions run without a lock: GET calls getResource and any other
					// request type calls submit.
					if (requestType.equals(GET_REQUEST_TYPE)) {
						response = action.getResource();
					} else {
						response = action.submit();
					}
				}
				
				// Reached only when no exception occurred, so failed requests never fire the ACS
				// event.
				if (action.isACSLoggable()) {
					//fire ACS event
					EventUtils.fireEvent(this, new OnACSLogEvent(httpRequest, sessionContext, requestType, response));
				}
				
					
			} catch (Exception ex) {
				// Logs the error by type, then builds an error response in one of two formats, so
				// the request still ends in doResponse.
				logger.debug(ex.getMessage(), ex);
				if (ex instanceof FourOhFourError) {
					logger.error("404 error " + ex.getMessage());
				} else if (ex instanceof NoActiveSessionError) {
					logger.error("Could not get active session: " + ex.getMessage());
				} else if (ex instanceof InvalidRequestError) {
					logger.error("Invalid request: " + ex.getMessage());
				} else if (ex instanceof IllegalArgumentException) {
					logger.error("Illegal argument in request: " + ex.getMessage());
				} else {
					logger.error("Error processing " + requestType + ": " + httpRequest.getRequestURI(), ex);
				}
				InterviewRulebase rb = null;
				String locale = null;
				try {
					// A failed policy model lookup is swallowed, leaving rb null, which selects
					// the JSON error path below.
					rb = context.getPolicyModelManager().getPolicyModel(httpRequest.getDeploymentNamespace(), interviewURI.getRulebase(), DeploymentService.INTERVIEW, false);
				} catch (Exception e) { }
					
				// JSON-style errors are used when no rulebase loaded, the rulebase uses JSON
				// interviews, or the action was JSON; jsonAction stays false if the failure came
				// before the action was found. The locale is the URI locale if the rulebase
				// supports it, otherwise its default, and null without a rulebase.
				if (rb == null || rb.useJSONInterview() || jsonAction) {
					if (rb != null) {
						locale = rb.supportsLocale(interviewURI.getLocale()) ? interviewURI.getLocale() : rb.getDefaultLocale();
					}
					
					// An HTTPResponseError supplies its own status code; every other exception
					// yields 500.
					int statusCode = (ex instanceof HTTPResponseError ? ((HTTPResponseError)ex).getResponseCode() : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					
					com.oracle.determinations.interview.engine.data.error.Error fatalError = ex instanceof com.oracle.determinations.interview.engine.data.error.Error
							? (com.oracle.determinations.interview.engine.data.error.Error)ex
							: new GenericError(ex.getMessage());
					JSONObject json = JSONController.getFatalError(context, rb, locale, fatalError);
					// JSON actions get the error object directly, while other requests get an HTML
					// screen built around the same JSON with the same status.
					if (jsonAction) {
						response = new JSONResponse(json, statusCode);
					} else {
						response = JSONController.generateHTMLScreen(context, null, URIUtils.generateStaticResourceBaseUri(httpRequest.getContextPath()), json, statusCode);
					}
				} else {
					// The classic renderer takes a list, so the single exception is wrapped; the
					// context path falls back to the request's own when no cache was chosen.
					List<Exception> errs = new ArrayList<Exception>(1);
					errs.add(ex);
					String contextPath = sessionCache != null ? sessionCache.getContextPath() : httpRequest.getContextPath();
					response = ErrorRenderer.renderError(interviewURI, context, httpRequest.getDeploymentNamespace(), contextPath, errs);
				}
				
			}

			// Normal and error responses both pass through doResponse here; only the early returns
			// above skip it.
			doResponse(response, httpResponse);
		}
		
		/**
		 * Returns true only when it has fully produced the response itself; false lets
		 * processRequest handle the action normally.
		 */
		private boolean handleEmbeddedCookieAction (URI interviewURI, HttpServletRequest req, HttpServletResponse resp) throws IOException {
			
			if (interviewURI.getAction().equals("checkCookie")){
				
				// Records whether a session existed before this request, then creates one; a first
				// call replies {"session":false}, and a later call that sends the session cookie
				// replies {"session":true}.
				boolean hasSession = req.getSession(false) != null;
				if (!hasSession) {
					req.getSession(true);
				}
				
				String origin = req.getHeader("origin");
				
				if (origin != null) {
					resp.setHeader("Access-Control-Allow-Origin", origin);
					resp.setHeader("Access-Control-Allow-Credentials", "true");
					String requestedHeaders = req.getHeader("Access-Control-Request-Headers");
					if (requestedHeaders != null && isSafeRequestHeaders(requestedHeaders)) {
						resp.setHeader("Access-Control-Allow-Headers", requestedHeaders);
					}
				}
				
				resp.setContentType("text/plain");
				// try-with-resources closes the writer, which commits the response body.
				try(final Writer writer = resp.getWriter()){
					writer.write("{\"session\":");
					writer.write(hasSession ? "true" : "false");
					writer.write("}");
				}
				return true;
			} else if (interviewURI.getAction().equals("authorizeEmbed")){
				// The redirect must be present and contain no CR or LF, or the action falls
				// through to normal processing.
				String redirect = req.getParameter("redirect");
				
				if (redirect == null || redirect.contains("\r") || redirect.contains("\n")) {
					return false;
				}
				
				// only back to a page of a site on the CORS whitelist
				boolean whitelisted = false;
				for (String server : context.getCorsWhitelist()) {
					whitelisted |= !server.isEmpty() && (redirect.equals(server) || redirect.startsWith(server + "/"));
				}
				if (!whitelisted) {
					return false;
				}
				
				// A session is created before the 307 redirect, so the Location response carries
				// the session cookie.
				req.getSession(true);
				resp.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
				resp.setHeader("Location", redirect);
				return true;
			} else if (interviewURI.getAction().equals("JSONStartOrResumeSession")) {
				// Only the "__embed=web" variant is proxied; hasQueryParam is checked first, so
				// getQueryParam is never called for an absent parameter.
				if( interviewURI.hasQueryParam("__embed") && interviewURI.getQueryParam("__embed").equals("web")) {
					// The two boolean flags given to proxyRequest are (false, false) here, (true,
					// false) for JSONInvestigate and (true, true) for attachment, captcha and
					// document.
					CookielessProxy.proxyRequest(context, req, resp, false, false);
					return true;
				}
			} else if (interviewURI.getAction().equals("JSONInvestigate")) {
				if( interviewURI.hasQueryParam("__embed") && interviewURI.getQueryParam("__embed").equals("web")) {
					CookielessProxy.proxyRequest(context, req, resp, true, false);
					return true;
				}
			} else if ((interviewURI.getAction().equals("attachment") || interviewURI.getAction().equals("captcha") || interviewURI.getAction().equals("document"))) {
				if ((interviewURI.hasQueryParam("__embed") && interviewURI.getQueryParam("__embed").equals("web"))) {
					CookielessProxy.proxyRequest(context, req, resp, true, true);
					return true;
				}
			}
			
			// Other actions, and embed-capable actions without "__embed=web", continue through
			// processRequest.
			return false;
		}
		
		private void doResponse(final Response response, final HttpServletResponse httpServletResponse){
			// Handlers can replace the response on the event, so the one written is
			// event.getResponse() and not the original argument.
			final OnWriteResponseEvent event = new OnWriteResponseEvent(response, httpServletResponse, context);
			EventUtils.fireEvent(this, event);
			writeResponse(event.getResponse(), httpServletResponse);
		}
		
		/**
		 * Headers are set first, by value type: Long becomes a date header in epoch milliseconds,
		 * Integer an int header, and anything else its toString. Then come content type and
		 * status, then the body chosen by response class.
		 */
		static void writeResponse(final Response response, final HttpServletResponse httpServletResponse){
			try {
				if (response != null) {
					for (final Map.Entry<String, Object> header: response.getHeaders().entrySet()) {
						final Object val = header.getValue();
						if (val instanceof Long) {
							httpServletResponse.setDateHeader(header.getKey(), (Long)val);
						} else if (val instanceof Integer) {
							httpServletResponse.setIntHeader(header.getKey(), (Integer)val);
						} else {
							httpServletResponse.setHeader(header.getKey(), val.toString());
						}
					}
					
					String mimeType = response.getMimeType();
					if (mimeType != null) {
						httpServletResponse.setContentType(mimeType);
					}
					
					httpServletResponse.setStatus(response.getResponseCode());
					
					if(response instanceof ExternalRedirectResponse) {
						//highest in hierarchy
						final ExternalRedirectResponse redirect = (ExternalRedirectResponse)response;
						String url = redirect.getTargetURL();
						url = httpServletResponse.encodeRedirectURL(url);

						// sendRedirect overrides the status set above with a redirect status and
						// commits the response.
						httpServletResponse.sendRedirect(url);
					} else if (response instanceof RedirectResponse) {
						//only handles internal redirect
						final RedirectResponse redirect = (RedirectResponse)response;
						httpServletResponse.sendRedirect(redirect.getRedirectURI());
					} else if (response instanceof DisplayScreenResponse) {
						final DisplayScreenResponse screenResponse = (DisplayScreenResponse)response;
						// The length is the UTF-8 byte count, not the character count; "é" adds 2
						// bytes.
						final byte[] data = screenResponse.getContent().getBytes(StandardCharsets.UTF_8);
						httpServletResponse.setContentLength(data.length);
						final OutputStream os = httpServletResponse.getOutputStream();
						os.write(data);
					} else if (response instanceof JSONResponse) {
						final JSONObject json = ((JSONResponse)response).getJson();
						// The writer and buffer are flushed so the JSON is committed before the
						// method returns.
						json.write(httpServletResponse.getWriter());
						httpServletResponse.getWriter().flush();
						httpServletResponse.flushBuffer();
					} else if (response instanceof DisplayBinaryResourceResponse) {
						final DisplayBinaryResourceResponse binaryResponse = (DisplayBinaryResourceResponse)response;
						final BufferedResource resource = binaryResponse.getResource();
						// A length is set only when positive; zero or an unknown size leaves the
						// container to frame the body.
						if (resource.getContentLength() > 0) {
							httpServletResponse.setContentLength(resource.getContentLength());
						}
						final OutputStream os = httpServletResponse.getOutputStream();
						final InputStream is = resource.getContent();
						try {
							int i = 0;
							byte[] buffer = new byte[BUFFER_SIZE];
							// read returns -1 at end of stream, which ends the loop; the input
							// stream is closed in finally and the output stream is left to the
							// container.
							while ((i = is.read(buffer)) > 0) {
								os.write(buffer,0,i);
							}
						} finally {
							is.close();
						}
						httpServletResponse.flushBuffer();
					} else {
						// Unknown response types throw an unchecked exception, which passes out of
						// doGet or doPost.
						throw new RuntimeException("Unhandled response type: " + response.getClass().toString());
					}
				} else {
					// A null response, from an action or from a plugin that cleared it, becomes a
					// 404.
					httpServletResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
				}
			} catch (IOException ex) {
				logger.error(ex);
				// IOException is wrapped because doGet and doPost declare no checked exceptions.
				throw new RuntimeException(ex);
			}
		}
		
		/**
		 * Fires the destroy event to the handlers first; the dispatcher is cleared only after
		 * that, so getEventDispatcher returns null from then on.
		 */
		public void destroy() {
			logger.warn("Servlet destroy called");
			EventUtils.fireEvent(this, new OnDestroyServletEvent());
			eventDispatcher = null;
		}

		/**
		 * EventUtils.fireEvent receives this tenant as its container, and the events it fires go
		 * to this dispatcher.
		 */
		public EventDispatcher getEventDispatcher() {
			return eventDispatcher;
		}
	}
	
	
}
